package com.inet.adhoc.io;

import java.util.Locale;

/**
 * Handles the requests of the wizard, e.g. by sending them to a server.
 */
public interface IRequestHandler
{
    /**
     * @param request the request
     * @param ignoreTimeOuts true to repeat the request after a time out
     * @return the response
     * @throws ResponseException if the response reports an error
     */
    IResponse handleRequest( IRequest request, boolean ignoreTimeOuts ) throws ResponseException;

    /**
     * @return the locale of the user
     */
    Locale getUserLocale();

    /**
     * @return the name of the handler, e.g. of its server
     */
    String getName();

    /**
     * @return true if the requests go to a remote server
     */
    boolean isRemote();
}
