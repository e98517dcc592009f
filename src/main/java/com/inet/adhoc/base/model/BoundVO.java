package com.inet.adhoc.base.model;

import java.net.URL;

/**
 * A VO that is bound to a resource of the server, e.g. a report layout or a data view.
 */
public abstract class BoundVO extends VO
{
    /**
     * @return the location of the resource, or null
     */
    public abstract URL getURL();

    /**
     * @return the name of the resource
     */
    public abstract String getName();

    /**
     * @return the key that identifies the resource
     */
    public abstract Object getKey();
}
