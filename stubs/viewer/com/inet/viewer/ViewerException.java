package com.inet.viewer;

/**
 * Stand-in for the i-net report viewer library's <code>ViewerException</code>: an error of the report or the request
 * for the values of the report's prompts.
 */
public class ViewerException extends RuntimeException
{
    private final PromptData[] prompts;

    /**
     * @param message the error message
     */
    public ViewerException( String message )
    {
        super( message );
        this.prompts = null;
    }

    /**
     * Creates the request for values of prompts.
     * 
     * @param prompts the prompts that need values
     */
    public ViewerException( PromptData[] prompts )
    {
        super( "The report needs values for its prompts." );
        this.prompts = prompts;
    }

    /**
     * @return the prompts that need values, or null
     */
    public PromptData[] getPrompts()
    {
        return prompts;
    }

    /**
     * @return true if the report needs values for its prompts
     */
    public boolean isNeedPrompts()
    {
        return prompts != null;
    }
}
