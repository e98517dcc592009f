package com.inet.adhoc.base.model;

/**
 * An object that can create a deep copy of itself.
 *
 * @param <T> the type of the copy
 */
public interface Copyable<T>
{
    /**
     * @return a deep copy
     */
    T copy();
}
