package com.inet.adhoc.viewer;

import com.inet.adhoc.io.ResponseException;
import com.inet.viewer.ViewerException;

/**
 * This {@link ViewerException} wrap another exception.
 *
 */
public class WrapException extends ViewerException
{

    private ViewerException promptSource;

    /**
     * Create a new ViewerException that needs prompts.
     * 
     * @param needsPrompts the original ViewerException with a null prompts
     */
    public WrapException( ViewerException needsPrompts )
    {
        super( needsPrompts.getPrompts() );
        this.promptSource = needsPrompts;
    }

    /**
     * Create a new exception
     * 
     * @param responseException the original ResponseException
     */
    public WrapException( ResponseException responseException )
    {
        super( responseException.getMessage() );
        initCause( responseException );
        this.promptSource = null;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.ViewerException#toString()
     */
    @Override
    public String toString()
    {
        return getMessage();
    }

    /**
     * @return the name of the prompt page
     */
    public String getPromptPage()
    {
        if( this.promptSource instanceof PromptException )
        {
            return ((PromptException)this.promptSource).getGwtPage();
        }
        return null;
    }
}
