/*
 * Sends each request to one fixed server URL over HTTP as XML and parses the reply into a
 * response, keeping a session cookie across calls. handleRequest opens a new connection per
 * attempt, writes the request with the user locale, reads the reply, and takes the cookie from the
 * first reply that sets one. A "NeedsPrompts" error that carries an encoded viewer exception is
 * rethrown as that ViewerException. Timeouts are retried when the caller asks to ignore them, and
 * other failures are wrapped in an ErrorResponse for the request.
 */
package com.inet.adhoc.client;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.ResponseException;
import com.inet.viewer.ViewerException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * IRequestHandler fuer die Remote-Verwendung via HTTP.
 */
public class AHRemoteConnector extends AbstractConnector
{
    /**
     * Target of every request, fixed at construction.
     */
    private URL serverURL = null;

    /**
     * Sent as the Cookie header. It stays null until a reply sets it or setCookie is called; once
     * set, later replies do not replace it.
     */
    private String cookie;

    public AHRemoteConnector( URL serverURL, String name )
    {
        super( name, true, Locale.getDefault() );
        this.serverURL = serverURL;
    }

    @Override
    public IResponse handleRequest( IRequest iRequest, boolean ignoreTimeOuts ) throws ResponseException
    {
        boolean ok = false;
        // bei ignorierten Timeouts wird die Anfrage wiederholt
        while( true )
            try
            {
                ok = false;
                // A fresh connection is opened on each pass of the loop, so a retried request is
                // written out again in full.
                URLConnection urlConn = serverURL.openConnection();
                // Converts the default locale to header form, e.g. de_DE becomes de-DE.
                urlConn.setRequestProperty( "Accept-Language", Locale.getDefault().toString().replace( '_', '-' ) );
                urlConn.setDoOutput( true );
                urlConn.setDoInput( true );
                // Boolean.getBoolean reads the system property timeoutOff. Only when that property
                // is "true" (ignoring case) is the 5000 ms connect timeout left unset.
                if( !Boolean.getBoolean( "timeoutOff" ) )
                {
                    urlConn.setConnectTimeout( 5000 );
                }
                urlConn.setRequestProperty( "Content-Type", "text/xml" );
                if( cookie != null )
                {
                    urlConn.setRequestProperty( "Cookie", cookie );
                }

                // The request body must be written and closed before getInputStream, which sends
                // the request and waits for the reply.
                OutputStream outStream = urlConn.getOutputStream();
                AHBaseUtils.writeRequestToStream( iRequest, outStream, getUserLocale() );
                outStream.flush();
                outStream.close();

                InputStream inStream = urlConn.getInputStream();
                // Reads the cookie only while none is stored, so the first reply with Set-Cookie
                // decides it.
                if( cookie == null )
                {
                    String newCookie = urlConn.getHeaderField( "Set-Cookie" );
                    if( newCookie != null )
                    {
                        // With a default CookieHandler, the reply headers are stored in it and it
                        // is asked which Cookie header it would send back to this URL. The first
                        // non-empty entry becomes the cookie.
                        CookieHandler cookieHandler = CookieHandler.getDefault();
                        if( cookieHandler != null )
                        {
                            cookieHandler.put( urlConn.getURL().toURI(), urlConn.getHeaderFields() );
                            Map<String, List<String>> ret = cookieHandler.get( urlConn.getURL().toURI(),
                                    urlConn.getHeaderFields() );
                            if( ret.containsKey( "Cookie" ) )
                            {
                                List<String> cookieList = ret.get( "Cookie" );
                                if( cookieList != null && cookieList.size() > 0 )
                                {
                                    newCookie = cookieList.get( 0 );
                                    if( newCookie != null && newCookie.length() > 0 )
                                    {
                                        cookie = newCookie;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Without a handler, keeps only the part before the first semicolon,
                            // e.g. "ID=42; Path=/" gives "ID=42".
                            cookie = newCookie.split( ";", 2 )[0];
                        }
                    }
                }
                IResponse result = AHBaseUtils.getResponseFromStream( inStream );
                inStream.close();
                return checkResponseForError( result );
            }
            catch( ResponseException ex )
            {
                // Any ResponseException raised in the try block lands here. Only one whose error
                // message is "NeedsPrompts" and that carries a viewer exception is converted.
                HashMap<String, XMLSerializable> serialMap = ex.getResponse().getProperties();
                XMLSerializable errorMessage = serialMap.get( "KEY_ERROR_MESSAGE" );
                if( errorMessage != null
                        && "NeedsPrompts".equals( ( (XMLSerializableString)errorMessage )
                                .getValue() ) )
                {
                    XMLSerializable viewerException = serialMap.get( "KEY_VIEWER_EXCEPTION" );
                    if( viewerException != null )
                    {
                        XMLSerializableString viewerExceptionSerializeStr = (XMLSerializableString)viewerException;
                        String value = viewerExceptionSerializeStr.getValue();
                        // The decoded bytes hold a Java-serialized object. The filter from
                        // ResponseException limits which classes may be read.
                        byte[] buffer = AHBaseUtils.decodeStringToArray( value );
                        InputStream bis;
                        ObjectInputStream ois;
                        try
                        {
                            bis = new ByteArrayInputStream( buffer );
                            ois = new ObjectInputStream( bis );
                            ois.setObjectInputFilter( ResponseException.VIEWER_EXCEPTION_FILTER );
                            Object viewerExceptionObj = ois.readObject();
                            // Objects of any other type are ignored, and the original exception is
                            // rethrown below.
                            if( viewerExceptionObj instanceof ViewerException )
                            {
                                throw (ViewerException)viewerExceptionObj;
                            }
                        }
                        catch( IOException e )
                        {
                            // Decoding failures are only printed, and control falls through to
                            // rethrow the original ResponseException.
                            e.printStackTrace();
                        }
                        catch( ClassNotFoundException e )
                        {
                            e.printStackTrace();
                        }

                    }
                }
                throw ex;
            }
            catch( SocketTimeoutException ex )
            {
                // With ignoreTimeOuts the loop starts another attempt. Otherwise the timeout is
                // reported as a ResponseException wrapping an ErrorResponse for this request.
                if( ignoreTimeOuts )
                {
                    if( ok )
                    {
                        return null;
                    }
                    continue;
                }
                throw ResponseException.create( new ErrorResponse( iRequest, ex ) );
            }
            catch( Exception ex )
            {
                // Any other failure, such as I/O errors or a URL that cannot be turned into a URI,
                // is printed and wrapped the same way.
                ex.printStackTrace();
                throw ResponseException.create( new ErrorResponse( iRequest, ex ) );
            }
    }

    /**
     * Replaces the stored cookie. Passing null lets the next reply's Set-Cookie be taken up again.
     */
    public void setCookie( String cookie )
    {
        this.cookie = cookie;
    }
}
