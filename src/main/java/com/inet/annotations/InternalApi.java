package com.inet.annotations;

/**
 * Marks a class that is public for technical reasons only and is no API for others.
 */
public @interface InternalApi
{
}
