package com.inet.adhoc.base.model;

/**
 * The credentials a request handler uses for password protected datasources.
 */
public interface PasswordData
{
}
