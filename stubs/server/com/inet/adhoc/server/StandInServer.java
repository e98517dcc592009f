package com.inet.adhoc.server;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Stand-in for the i-net report server that the ad hoc client talks to: answers the client's XML requests over
 * HTTP on 127.0.0.1, keeps each client's state under a session cookie, and takes its data from an in-memory H2
 * database (see {@link SampleData}). With the system property <code>auth=user:password</code> it asks for HTTP basic
 * authentication. Errors are answered with an {@link ErrorResponse}, never with an HTTP error.
 * <p>
 * Start: <code>java com.inet.adhoc.server.StandInServer &lt;port&gt;</code>
 */
public class StandInServer
{
    /**
     * Settings stored under a name.
     */
    static class Stored
    {
        /** the id on the report page, a STORED id */
        final int id;

        /** the name */
        final String name;

        /** the report definition with the choices */
        final byte[] definition;

        Stored( int id, String name, byte[] definition )
        {
            this.id = id;
            this.name = name;
            this.definition = definition;
        }
    }

    private static final String COOKIE = "ADHOCSESSION";

    private final HttpServer http;

    private final SampleData data;

    private final String authorization;

    private final Map<String, Session> sessions = new HashMap<>();

    private final Map<String, Stored> stored = new LinkedHashMap<>();

    private int nextStoredId = 2000;

    /**
     * Starts the server.
     * @param port the port on 127.0.0.1
     * @param auth "user:password" to ask for basic authentication, or null
     * @throws IOException if the port can't be used
     * @throws SQLException if the database can't be built
     */
    public StandInServer( int port, String auth ) throws IOException, SQLException
    {
        data = new SampleData();
        authorization = auth == null ? null
            : "Basic " + Base64.getEncoder().encodeToString( auth.getBytes( StandardCharsets.UTF_8 ) );
        http = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
        http.createContext( "/", new HttpHandler()
        {
            @Override
            public void handle( HttpExchange exchange ) throws IOException
            {
                StandInServer.this.handle( exchange );
            }
        } );
        http.start();
    }

    /**
     * Starts the server with the port of the first argument.
     * @param args the port
     * @throws Exception if the server can't start
     */
    public static void main( String[] args ) throws Exception
    {
        new StandInServer( Integer.parseInt( args[0] ), System.getProperty( "auth" ) );
        System.out.println( "Ad hoc report server stand-in: http://localhost:" + args[0] + "/" );
    }

    /**
     * Stops the server and drops its in-memory database.
     */
    public void stop()
    {
        http.stop( 0 );
        try
        {
            data.getConnection().close();
        }
        catch( SQLException e )
        {
            // the database goes with its last connection anyway
        }
    }

    /**
     * @return the database
     */
    SampleData getData()
    {
        return data;
    }

    /**
     * @return the stored settings by name
     */
    Map<String, Stored> getStored()
    {
        return stored;
    }

    /**
     * @return a new id for stored settings
     */
    int nextStoredId()
    {
        return nextStoredId++;
    }

    /**
     * Answers one HTTP exchange: one request of the client.
     */
    private void handle( HttpExchange exchange ) throws IOException
    {
        if( authorization != null && !authorization.equals( exchange.getRequestHeaders().getFirst( "Authorization" ) ) )
        {
            exchange.getResponseHeaders().set( "WWW-Authenticate", "Basic realm=\"ad hoc report server stand-in\"" );
            exchange.sendResponseHeaders( 401, -1 );
            exchange.close();
            return;
        }
        String id = null;
        String cookies = exchange.getRequestHeaders().getFirst( "Cookie" );
        for( String cookie : cookies == null ? new String[0] : cookies.split( ";" ) )
        {
            String[] pair = cookie.trim().split( "=", 2 );
            if( id == null && pair.length == 2 && pair[0].equals( COOKIE ) )
            {
                id = pair[1];
            }
        }
        if( id == null )
        {
            id = UUID.randomUUID().toString();
            exchange.getResponseHeaders().add( "Set-Cookie", COOKIE + '=' + id + "; Path=/" );
        }
        Session session = sessions.get( id );
        if( session == null )
        {
            session = new Session( this );
            sessions.put( id, session );
        }
        Request request = new Request();
        byte[] body;
        try( InputStream in = exchange.getRequestBody() )
        {
            Document doc = AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder().parse( in );
            request.readXMLElement( doc.getDocumentElement() );
            body = toXml( session.handle( request ), session.getLocale() );
        }
        catch( Exception e )
        {
            body = toXml( request, e, session.getLocale() );
        }
        exchange.getResponseHeaders().set( "Content-Type", "text/xml; charset=UTF-8" );
        exchange.sendResponseHeaders( 200, body.length );
        try( OutputStream out = exchange.getResponseBody() )
        {
            out.write( body );
        }
    }

    /**
     * Writes the error answer of a request, without the request's page if that was not read completely.
     */
    private static byte[] toXml( Request request, Exception e, Locale locale ) throws IOException
    {
        try
        {
            try
            {
                return toXml( new ErrorResponse( request, e ), locale );
            }
            catch( RuntimeException ex )
            {
                return toXml( new ErrorResponse( new Request( null, null, request.getProperties() ), e ), locale );
            }
        }
        catch( TransformerException ex )
        {
            throw new IOException( ex );
        }
    }

    private static byte[] toXml( IResponse response, Locale locale ) throws TransformerException
    {
        Document doc = AHBaseUtils.createBlankDocument();
        doc.appendChild( response.getXMLElement( doc, locale ) );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AHBaseUtils.transform( doc, new StreamResult( out ) );
        return out.toByteArray();
    }
}
