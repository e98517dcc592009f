/*
 * Builds an IResponse that reports a failure or a message to the client; isValidResponse returns
 * false and both page type lists are null. Each constructor turns its input (a text, a throwable,
 * an error code with locale and parameters, or a message key) into a message and a type, then
 * calls init. init takes the page and property map from the request and adds the response type,
 * the message and, for a throwable, its stack trace, the error code found in its cause chain and,
 * for a viewer exception that needs prompts, its serialized form. getXMLElement and readXMLElement
 * write and read the page and properties under a Response tag.
 */
package com.inet.adhoc.io;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.error.HasErrorCode;
import com.inet.viewer.ViewerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Response for a {@link Request}
 *
 */
public class ErrorResponse implements IResponse
{
    /**
     * Taken from the request in init or read back from XML; stays null for the empty constructor.
     */
    private Page currentPage;

    /**
     * Always holds KEY_RESPONSE and KEY_ERROR_MESSAGE after init; the other keys are added only
     * for a throwable or an error code.
     */
    private HashMap<String, XMLSerializable> properties;

    /**
     * Set only by the two varargs constructors; init reads the first entry for the password
     * marker.
     */
    private Object[] parameters;
    


    public ErrorResponse( IRequest request, String msg )
    {
        if( msg == null )
        {
            msg = "Unknown Error";
        }
        // A plain text always reports the message type, never the error type.
        init( request, null, msg, ResponseException.TYPE_MESSAGE );
    }

    public ErrorResponse( IRequest request, String msg, boolean error )
    {
        if( msg == null )
        {
            msg = "Unknown Error";
        }
        init( request, null, msg, error ? ResponseException.TYPE_ERROR : ResponseException.TYPE_MESSAGE );
    }

    /**
     * A ResponseException is unwrapped: its type is kept and its cause is reported. For example, a
     * ResponseException of message type wrapping an exception with text "x" gives type message,
     * message "x" and the stack trace of the cause. If the cause is null, the message is "Unknown
     * error" and no trace is stored.
     */
    public ErrorResponse( IRequest request, Throwable e )
    {
        int errorType = ResponseException.TYPE_ERROR;
        if(e instanceof ResponseException)
        {
        	errorType = ((ResponseException) e).getType();
        	e = e.getCause();
        }
        String msg;
        if( e != null )
        {
            if( e.getMessage() == null )
            {
                // Falls back to the class name so the client never receives an empty message.
                msg = e.getClass().getName();
            }
            else
            {
                msg = e.getMessage();
            }
        }
        else
        {
            msg = "Unknown error";
        }
        init( request, e, msg, errorType );
    }

    public ErrorResponse( IRequest request, Throwable th, String msg )
    {
        // A non-null throwable makes the type an error; msg is passed through unchanged, even when
        // it is null.
        init( request, th, msg, th != null ? ResponseException.TYPE_ERROR : ResponseException.TYPE_MESSAGE );
    }

    public ErrorResponse( IRequest request, Throwable th, ErrorCodes code, Locale locale, Object... params )
    {
        // Must be assigned before init, because init reads parameters[0] when the chain carries
        // the password-required code.
        this.parameters = params;
        String msg = Msg.getMsg( locale, code.getI18nKey(), params );
        // The error type needs both an error code that counts as an error and a throwable;
        // otherwise the message type is used.
        init( request, th, msg, code.isError() && th != null ? ResponseException.TYPE_ERROR : ResponseException.TYPE_MESSAGE );
        // Runs after init, so this code replaces any code that init found in the throwable chain.
        setErrorCode( code.getErrorCode() );
    }
    
    
    /**
     * Resolves messageOrKey through Msg with the locale, falling back to the default locale. It
     * always reports the error type and never stores a trace.
     */
    public ErrorResponse( IRequest request, Locale locale, String messageOrKey, Object... params )
    {
        this.parameters = params;
        if( messageOrKey == null )
        {
            messageOrKey = "Unknown Error";
        }
        if( locale == null )
        {
            locale = Locale.getDefault();
        }
        if( params != null )
        {
            messageOrKey = Msg.getMsg( locale, messageOrKey, params );
        }
        else
        {
            messageOrKey = Msg.getMsg( locale, messageOrKey );
        }
        init( request, null, messageOrKey, ResponseException.TYPE_ERROR );
    }

    /**
     * Creates an empty response.
     */
    public ErrorResponse()
    {
        // nothing to do
    }

    /**
     * request must not be null. The properties are written into the map the request returns.
     */
    private void init( IRequest request, Throwable th, String msg, int type )
    {
        this.currentPage = request.getCurrentPage();
        this.properties = request.getProperties();
        if( this.properties == null )
        {
            this.properties = new HashMap<String, XMLSerializable>();
        }
        // Must follow the assignment of properties, because setType does nothing while properties
        // is null.
        setType( type );
        this.properties.put( "KEY_ERROR_MESSAGE", new XMLSerializableString( msg ) );
        if( th != null )
        {
            // Only viewer exceptions that need prompts are serialized. They are stored as an
            // encoded string under KEY_VIEWER_EXCEPTION. If serialization fails, the failure is
            // logged and the rest of init still runs.
            if( th instanceof ViewerException && ( (ViewerException)th ).isNeedPrompts() )
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try
                {
                    ObjectOutputStream oos = new ObjectOutputStream( baos );
                    oos.writeObject( th );
                    oos.close();
                    String encodeArrayToString = AHBaseUtils.encodeArrayToString( baos.toByteArray() );
                    this.properties.put( "KEY_VIEWER_EXCEPTION", new XMLSerializableString( encodeArrayToString ) );
                }
                catch( IOException e1 )
                {
                    AHBaseUtils.logException( e1 );
                }
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter( sw );
            // Integer.MIN_VALUE marks that no code was found.
            int errorCode = Integer.MIN_VALUE;
            if( th instanceof HasErrorCode )
            {
                errorCode = ( (HasErrorCode)th ).getErrorCode();
            }
            th.printStackTrace( pw );
            // the stack trace holds the causes already; take the error code of the causes
            while( true )
            {
                th = th.getCause();
                if( th == null )
                {
                    break;
                }
                // Each cause that carries a code overwrites the earlier one, so the innermost code
                // wins. For example, an outer exception with code 5 wrapping a cause with code 7
                // gives 7.
                if( th instanceof HasErrorCode )
                {
                    errorCode = ( (HasErrorCode)th ).getErrorCode();
                }
            }
            if( errorCode == ErrorCodes.PasswordRequired.getErrorCode() )
            {
                // password required, store the first parameter with the password marker
                String dsName = parameters != null && parameters.length > 0 ? String.valueOf( parameters[0] ) : "<undefined>";
                this.properties.put( "KEY_PASSWORD_REQUIRED", new XMLSerializableString(dsName));
            }
            // Without a code in the chain, no ERR_CODE entry is written here.
            if( errorCode != Integer.MIN_VALUE )
            {
                setErrorCode( errorCode );
            }
            this.properties.put( "KEY_ERROR_TRACE", new XMLSerializableString( sw.toString() ) );
        }
    }

    /**
     * Sets the property type with the defined KEY_RESPONSE value.
     * 
     * @param type the type value
     */
    public void setType( int type )
    {
        // An empty response has no map, so the type is silently dropped.
        if( properties == null )
        {
            return;
        }
        // Any type other than TYPE_ERROR maps to the message value.
        String value = type == ResponseException.TYPE_ERROR ? "VALUE_RESPONSE_INVALID" : "VALUE_RESPONSE_MESSAGE";
        properties.put( "KEY_RESPONSE", new XMLSerializableString( value ) );
    }

    /**
     * {@inheritDoc}
     */
    public Page getCurrentPage()
    {
        return currentPage;
    }

    /**
     * {@inheritDoc}
     */
    public HashMap<String, XMLSerializable> getProperties()
    {
        return properties;
    }

    /**
     * {@inheritDoc}
     */
    public List<PageType> getEnabledPageTypes()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List<PageType> getAvailablePageTypes()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getXMLElement( Document document, Locale locale )
    {
        // Uses the same tag as Response but writes no page type lists.
        Element resultElement = document.createElement( AdHocXmlTag.Response.name() );
        if( currentPage != null )
        {
            resultElement.appendChild( currentPage.getXMLElement( document, locale ) );
        }
        resultElement.appendChild( AHBaseUtils.createPropertiesElement( document, properties, locale ) );
        return resultElement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXMLElement( Element element )
    {
        NodeList currentChildren = element.getChildNodes();
        for( int i = 0; i < currentChildren.getLength(); i++ )
        {
            Node currentChildNode = currentChildren.item( i );
            // Every child's name must match an AdHocXmlTag constant, or valueOf throws
            // IllegalArgumentException. Tags other than Page and Properties are skipped, and a
            // repeated tag overwrites the earlier value.
            AdHocXmlTag currentTag = AdHocXmlTag.valueOf( currentChildNode.getNodeName() );
            switch( currentTag )
            {
                case Page:
                    this.currentPage = new Page();
                    this.currentPage.readXMLElement( (Element)currentChildNode );
                    break;
                case Properties:
                    this.properties = AHBaseUtils.readPropertiesElement( (Element)currentChildNode );
                    break;
            }
        }
    }

    /**
     * Validate equality of {@link ErrorResponse}s
     * <p>
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof ErrorResponse ) )
        {
            return false;
        }
        ErrorResponse response = (ErrorResponse)obj;

        // Compares only the page and the properties; parameters play no part.
        return ( currentPage == null ? response.currentPage == null : currentPage.equals( response.currentPage ) )
            && ( properties == null ? response.properties == null : properties.equals( response.properties ) );
    }

    /**
     * {@inheritDoc}
     */
    public boolean isValidResponse()
    {
        // Always false, so callers never treat this response as valid.
        return false;
    }

    /**
     * Sets the error code property.
     *
     * @param errorCode the error code
     */
    public void setErrorCode( int errorCode )
    {
        // properties must already exist, as it does after init or readXMLElement; on an empty
        // instance this throws NullPointerException.
        this.properties.put( "ERR_CODE", new XMLSerializableInteger( errorCode ) );
    }


}
