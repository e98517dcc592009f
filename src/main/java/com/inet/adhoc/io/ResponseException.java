package com.inet.adhoc.io;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.annotations.InternalApi;
import com.inet.error.HasErrorCode;
import com.inet.viewer.ViewerException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Description of an error
 */
@InternalApi
public class ResponseException extends Exception
{

    /**
     * Type of a message response
     */
    public final static int TYPE_MESSAGE = 0;

    /**
     * Type of an error response
     */
    public final static int TYPE_ERROR = 1;

    /**
     * The classes of the serialized viewer exception that a response may carry, as {@link ErrorResponse} writes it;
     * every other class is rejected when it is read.
     */
    public static final ObjectInputFilter VIEWER_EXCEPTION_FILTER = ObjectInputFilter.Config.createFilter(
        "com.inet.viewer.ViewerException;com.inet.adhoc.viewer.PromptException;com.inet.viewer.PromptData;java.lang.String;"
            + "java.lang.RuntimeException;java.lang.Exception;java.lang.Throwable;java.lang.StackTraceElement;"
            + "java.util.Collections$EmptyList;!*" );

    /**
     * Every getter of this exception reads the response properties, so the response is the only
     * source of its data.
     */
    private final IResponse response;

    /**
     * -1 means not yet computed; getType works the value out once and caches it.
     */
    private int type = -1;

    /**
     * Set only when a server trace was parsed without any error.
     */
    private boolean remoteStackTrace;

    /**
     * create picks this subclass when ERR_CODE holds an XMLSerializableInteger, so callers can
     * tell error-coded responses apart by type.
     */
    private static class ErrorCodeResponseException extends ResponseException implements HasErrorCode
    {

        /**
         * @param response errorResponse
         */
        public ErrorCodeResponseException( IResponse response )
        {
            super( response );
        }

    }

    /**
     * @param response
     */
    private ResponseException( IResponse response )
    {
        // Private so that create alone decides which class to build.
        super();
        this.response = response;
        try
        {
            // Any failure while parsing, such as a wrong property type, a bad line number or a bad
            // index, is caught below and logged, and the local stack trace is kept.
            final XMLSerializableString exceptionTrace = (XMLSerializableString)response.getProperties()
                .get( "KEY_ERROR_TRACE" );
            if( exceptionTrace != null )
            {
                ArrayList<StackTraceElement> traceElements = new ArrayList<>();
                BufferedReader reader = new BufferedReader( new StringReader( exceptionTrace.toString() ) );
                for( String line = reader.readLine(); line != null; line = reader.readLine() )
                {
                    // parse lines like "  at package.Class.method(File.java:18)"
                    line = line.trim();
                    if( line.startsWith( "at " ) )
                    {
                        String element = line.substring( 3, line.length() - 1 );
                        int colon = element.lastIndexOf( ':' );
                        int lineNumber;
                        // A frame without a colon, such as "(Native Method)", gets line -1 and the
                        // whole bracket text as its file.
                        if( colon < 0 )
                        {
                            colon = element.length();
                            lineNumber = -1;
                        }
                        else
                        {
                            String lineString = element.substring( colon + 1 );
                            lineNumber = Integer.parseInt( lineString );
                        }
                        // Searching backwards from the colon finds the bracket of this frame even
                        // when the class or method name contains brackets.
                        int bracketStart = element.lastIndexOf( '(', colon );
                        String file = element.substring( bracketStart + 1, colon );
                        int lastDot = element.lastIndexOf( '.', bracketStart );
                        String method = element.substring( lastDot + 1, bracketStart );
                        String clazz = element.substring( 0, lastDot );
                        StackTraceElement stackTraceElement = new StackTraceElement( clazz, method, file, lineNumber );
                        traceElements.add( stackTraceElement );
                    }
                }
                // Replaces the local trace even when no "at " line was found, which leaves an
                // empty trace.
                setStackTrace( traceElements.toArray( new StackTraceElement[traceElements.size()] ) );
                remoteStackTrace = true;
            }
        }
        catch( Throwable th )
        {
            AHBaseUtils.logException( th );
        }
    }

    /**
     * Create a new exceptionResponse
     * 
     * @param response the response to create the new instance
     * @return ResponseException
     */
    public static ResponseException create( IResponse response )
    {
        if( response.getProperties().get( "ERR_CODE" ) instanceof XMLSerializableInteger )
        {
            return new ErrorCodeResponseException( response );
        }
        return new ResponseException( response );
    }

    /**
     * @return true if this exception has a server side stackTrace
     */
    public boolean hasRemoteStackTrace()
    {
        return remoteStackTrace;
    }

    /**
     * @return the response
     */
    public IResponse getResponse()
    {
        return response;
    }

    /**
     * @return error type (TYPE_ERROR or TYPE_MESSAGE)
     */
    public int getType()
    {
        // A missing KEY_RESPONSE counts as a message; any value other than VALUE_RESPONSE_MESSAGE
        // counts as an error.
        if( type == -1 )
        {
            XMLSerializableString responseType = (XMLSerializableString)response.getProperties().get( "KEY_RESPONSE" );
            if( responseType == null || "VALUE_RESPONSE_MESSAGE".equals( responseType.getValue() ) )
            {
                type = TYPE_MESSAGE;
            }
            else
            {
                type = TYPE_ERROR;
            }
        }
        return type;
    }

    /**
     * @return the error message or <code>null</code> if not available
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage()
    {
        XMLSerializableString message = (XMLSerializableString)response.getProperties().get( "KEY_ERROR_MESSAGE" );
        if( message == null )
        {
            return null;
        }
        return message.getValue();
    }

    /**
     * @return errorCode
     */
    public int getErrorCode()
    {
        XMLSerializableInteger code = (XMLSerializableInteger)response.getProperties()
            .get( "ERR_CODE" );
        if( code == null )
        {
            return -1;
        }
        int errorCode = code.getValue();
        // For example, 1000005 is returned as 7205.
        if( errorCode >= 1000000 )
        {
            // codes from 1000000 on are mapped to the range starting at 7200
            return errorCode - 1000000 + 7200;
        }
        return errorCode;
    }

    /**
     * If a error occur in the IRenderDataCommunicator this method should return the ViewerException caused this error.
     * 
     * @return a viewerException or null if this error is not a viewer error.
     */
    public ViewerException getViewerException()
    {
        final XMLSerializableString encodedException = (XMLSerializableString)response.getProperties()
            .get( "KEY_VIEWER_EXCEPTION" );
        if( encodedException != null )
        {
            byte[] data = AHBaseUtils.decodeStringToArray( encodedException.getValue() );
            try
            {
                ObjectInputStream ois = new ObjectInputStream( new ByteArrayInputStream( data ) );
                // The filter must be set before readObject; a rejected class throws
                // InvalidClassException, an IOException, so this method returns null.
                ois.setObjectInputFilter( VIEWER_EXCEPTION_FILTER );
                Object ex = ois.readObject();
                // Any object other than a ViewerException also gives null.
                return ex instanceof ViewerException ? (ViewerException)ex : null;
            }
            catch( IOException | ClassNotFoundException e )
            {
                AHBaseUtils.logException( e );
                return null;
            }
        }
        return null;
    }

    /**
     * Get the property of the reponse. This method will return null if the response is new or the key is not available
     * in the KeyMap of the response.
     * 
     * @param key the key of the property
     * @return the value of the property that is related to this key.
     */
    public XMLSerializable getProperty( String key )
    {
        // Unlike the other getters, this one tolerates a missing response or a missing property
        // map.
        if( response == null || response.getProperties() == null )
        {
            return null;
        }
        return response.getProperties().get( key );
    }

}
