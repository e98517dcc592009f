package com.inet.adhoc.io;

/**
 * Resolves the paths of the resources the server side request handler uses.
 */
public interface IPathResolver
{
}
