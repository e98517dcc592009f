package com.inet.error;

/**
 * An exception that carries an error code.
 */
public interface HasErrorCode
{
    /**
     * @return the error code
     */
    int getErrorCode();
}
