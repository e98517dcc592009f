package com.inet.adhoc.io;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.HashMap;

/**
 * A request of the client to the server.
 */
public interface IRequest extends XMLSerializable
{
    /**
     * @return the command that determines the handling of the request
     */
    AHCommand getCommand();

    /**
     * @return the page the user made input for, or null
     */
    Page getCurrentPage();

    /**
     * @return further properties, or null
     */
    HashMap<String, XMLSerializable> getProperties();

    /**
     * @return true, if the request comes from the remote designer
     */
    boolean isRemoteDesignerRequest();

    /**
     * Marks this request as request of the remote designer.
     */
    void setRemoteDesignerRequest();
}
