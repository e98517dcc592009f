package com.inet.adhoc.base.model.filter;

/**
 * An object that can be written as formula text.
 */
public interface Evaluable
{
    /**
     * @return the formula text
     */
    String eval();
}
