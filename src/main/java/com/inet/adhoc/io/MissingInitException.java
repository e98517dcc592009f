package com.inet.adhoc.io;

import com.inet.annotations.InternalApi;

/**
 * Exception signaling that a required initialization is missing.
 *
 */
@InternalApi
public class MissingInitException extends Exception
{
    // there are no states need to be transported
}
