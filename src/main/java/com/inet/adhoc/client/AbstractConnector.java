/*
 * Stores a connector's name, remote flag and user locale, fixed at construction, and returns them
 * through the request-handler accessors. checkResponseForError passes a valid response back
 * unchanged so callers can chain it.
 */
package com.inet.adhoc.client;

import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.ResponseException;

import java.util.Locale;

/**
 * Abstract class to prepare connecting with server.
 */
public abstract class AbstractConnector implements IRequestHandler
{
    private final String name;

    private final boolean remote;
    
    private final Locale locale;
    
    public AbstractConnector( String name, boolean remote, Locale locale )
    {
        this.name = name;
        this.remote = remote;
        this.locale = locale;
    }

    @Override
    public Locale getUserLocale()
    {
        return locale;
    }
    
    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public boolean isRemote()
    {
        return remote;
    }

    public IResponse checkResponseForError( IResponse response ) throws ResponseException
    {
        // An invalid response is never returned; the thrown exception is built from that response
        // itself.
        if( !response.isValidResponse() )
        {
            throw ResponseException.create( response );
        }
        return response;
    }

}
