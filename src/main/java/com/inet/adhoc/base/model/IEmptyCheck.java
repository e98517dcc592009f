package com.inet.adhoc.base.model;

/**
 * An object that can be empty, i.e. without content for the report.
 */
public interface IEmptyCheck
{
    /**
     * @return true if the object is empty
     */
    boolean isEmpty();
}
