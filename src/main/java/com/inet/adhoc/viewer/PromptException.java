package com.inet.adhoc.viewer;

import com.inet.viewer.PromptData;
import com.inet.viewer.ViewerException;

/**
 * A {@link ViewerException} asking for prompts that are entered on a page of the web (GWT) client.
 */
public class PromptException extends ViewerException
{
    private final String gwtPage;

    /**
     * @param prompts the prompts to ask for
     * @param gwtPage the name of the page to enter them
     */
    public PromptException( PromptData[] prompts, String gwtPage )
    {
        super( prompts );
        this.gwtPage = gwtPage;
    }

    /**
     * @return the name of the page to enter the prompts
     */
    public String getGwtPage()
    {
        return gwtPage;
    }
}
