package com.inet.adhoc.io;

import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.HashMap;
import java.util.List;

/**
 * The answer of the server to a request.
 */
public interface IResponse extends XMLSerializable
{
    /**
     * @return the page types to show in the wizard, or null
     */
    List<PageType> getAvailablePageTypes();

    /**
     * @return the page types the user can switch to, or null
     */
    List<PageType> getEnabledPageTypes();

    /**
     * @return the page to show, or null
     */
    Page getCurrentPage();

    /**
     * @return further properties
     */
    HashMap<String, XMLSerializable> getProperties();

    /**
     * @return false if the response reports an error or a message instead of an answer
     */
    boolean isValidResponse();
}
