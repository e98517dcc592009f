/*
 * Forwards viewer method calls to a request handler. Each call builds a viewer request tagged with
 * this instance's request ID, passes it to the handler, throws a ResponseException when the
 * response carries an error message, and otherwise reads the return value from the response
 * properties. The typed getters unwrap that value and fall back to a default when it is absent.
 * getCopy sends a request naming a fresh ID and returns a new communicator bound to that ID.
 */
package com.inet.adhoc.viewer;

import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableByteArray;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableProperties;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.ResponseException;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A impl. of {@link AdHocRenderDataCommunicator}.
 */
public class AdHocRenderDataCommunicatorImpl implements AdHocRenderDataCommunicator
{

    /**
     * Shared by all instances, so each one gets a distinct ID. incrementAndGet is atomic, so
     * concurrent constructors never receive the same value. The first ID handed out is 1.
     */
    private static final AtomicInteger idCounter = new AtomicInteger();

    private final IRequestHandler handler;

    private final IRequestFactory factory;

    /**
     * Tags every request this instance sends. It is set once in the constructor and never changed.
     */
    private int requestID;

    /**
     * Create a new instance
     * 
     * @param renderer the renderer handler
     * @param factory the request factory
     */
    public AdHocRenderDataCommunicatorImpl( IRequestHandler renderer, IRequestFactory factory )
    {
        this.handler = renderer;
        this.factory = factory;
        this.requestID = idCounter.incrementAndGet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( String method, XMLSerializable... parametters ) throws ResponseException
    {
        IRequest request = factory.createViewerRequest( method, requestID, parametters );
        IResponse response = this.handler.handleRequest( request, false );
        checkResponse( request, response );
    }

    private void checkResponse( IRequest request, IResponse response ) throws ResponseException
    {
        // Only the error message key is checked. A response without it counts as success, whatever
        // else it contains.
        final XMLSerializableString errorMessage = (XMLSerializableString)response.getProperties()
            .get( "KEY_ERROR_MESSAGE" );
        if( errorMessage != null )
        {
            // The exception is built from a new ErrorResponse made from the request and the
            // message, not from the received response.
            throw ResponseException.create( new ErrorResponse( request, errorMessage.getValue() ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getBooleanResult( String method, XMLSerializable... parameters ) throws ResponseException
    {
        XMLSerializableBoolean value = (XMLSerializableBoolean)invokeMethod( method, parameters );
        // A missing return value gives false. If the value has a different type, the cast throws
        // ClassCastException.
        return value == null ? false : value.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getByteArrayResult( String method, XMLSerializable... parameters ) throws ResponseException
    {
        XMLSerializableByteArray value = (XMLSerializableByteArray)invokeMethod( method, parameters );
        // A missing return value gives null.
        return value == null ? null : value.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntResult( String method, XMLSerializable... parameters ) throws ResponseException
    {
        XMLSerializableInteger value = (XMLSerializableInteger)invokeMethod( method, parameters );
        // A missing return value gives 0, which looks the same as a real zero result.
        return value == null ? 0 : value.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Properties getPropertiesResult( String method, XMLSerializable... parameters ) throws ResponseException
    {
        XMLSerializableProperties value = (XMLSerializableProperties)invokeMethod( method, parameters );
        return value == null ? null : value.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStringResult( String method, XMLSerializable... parameters ) throws ResponseException
    {
        XMLSerializableString value = (XMLSerializableString)invokeMethod( method, parameters );
        return value == null ? null : value.getValue();
    }

    private XMLSerializable invokeMethod( String method, XMLSerializable... parameters ) throws ResponseException
    {
        IRequest request = factory.createViewerRequest( method, requestID, parameters );
        IResponse response = this.handler.handleRequest( request, false );
        checkResponse( request, response );

        // This may be null when the handler returned no value. The typed getters above map that
        // null to their own defaults.
        return response.getProperties().get( "KEY_VIEWER_METHOD_RETURN_VALUE" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AdHocRenderDataCommunicator getCopy() throws ResponseException
    {
        // Constructing the copy first draws the next counter value. For example, if the counter
        // stands at 3, the copy gets ID 4, and "4" is sent as the single integer parameter.
        AdHocRenderDataCommunicatorImpl copy = new AdHocRenderDataCommunicatorImpl( this.handler, this.factory );

        IRequest request = this.factory.createViewerRequest( "getCopy", requestID,
                                                             new XMLSerializableInteger[]{
                                                                                     new XMLSerializableInteger(
                                                                                                                 String.valueOf( copy.requestID ) ) } );
        // Unlike the other calls, this passes true to handleRequest. If an error is thrown, the
        // copy is discarded, but its ID stays used.
        IResponse response = this.handler.handleRequest( request, true );
        checkResponse( request, response );

        return copy;
    }

}
