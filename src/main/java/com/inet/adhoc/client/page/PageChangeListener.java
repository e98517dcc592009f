package com.inet.adhoc.client.page;

import com.inet.adhoc.base.page.PageType;

/**
 * A listener of page changes done by the user on the current page.
 */
public interface PageChangeListener
{
    /**
     * Called by pages during user's data changes.
     * 
     * @param masterPageType page type of the current page.
     */
    void notifyPageChange( PageType masterPageType );
}
