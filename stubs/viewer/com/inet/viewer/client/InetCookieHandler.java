package com.inet.viewer.client;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the i-net report viewer library's <code>InetCookieHandler</code>: keeps the cookies of the
 * "Set-Cookie" response headers per host and sends them back in a "Cookie" request header.
 */
public class InetCookieHandler extends CookieHandler
{
    private final Map<String, Map<String, String>> cookies = new HashMap<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Map<String, List<String>> get( URI uri, Map<String, List<String>> requestHeaders )
    {
        Map<String, String> hostCookies = cookies.get( uri.getHost() );
        if( hostCookies == null || hostCookies.isEmpty() )
        {
            return Collections.emptyMap();
        }
        StringBuilder cookie = new StringBuilder();
        for( Map.Entry<String, String> entry : hostCookies.entrySet() )
        {
            cookie.append( cookie.length() > 0 ? "; " : "" ).append( entry.getKey() ).append( '=' )
                .append( entry.getValue() );
        }
        return Collections.singletonMap( "Cookie", Collections.singletonList( cookie.toString() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void put( URI uri, Map<String, List<String>> responseHeaders )
    {
        for( Map.Entry<String, List<String>> header : responseHeaders.entrySet() )
        {
            if( "Set-Cookie".equalsIgnoreCase( header.getKey() ) )
            {
                for( String value : header.getValue() )
                {
                    String pair = value.split( ";", 2 )[0];
                    int eq = pair.indexOf( '=' );
                    if( eq > 0 )
                    {
                        Map<String, String> hostCookies = cookies.get( uri.getHost() );
                        if( hostCookies == null )
                        {
                            hostCookies = new LinkedHashMap<>();
                            cookies.put( uri.getHost(), hostCookies );
                        }
                        hostCookies.put( pair.substring( 0, eq ).trim(), pair.substring( eq + 1 ).trim() );
                    }
                }
            }
        }
    }
}
