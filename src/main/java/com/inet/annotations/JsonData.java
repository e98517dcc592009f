package com.inet.annotations;

/**
 * Marks a class whose instances are written as JSON data.
 */
public @interface JsonData
{
}
