package com.inet.adhoc.io;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Request used to transmit data between client and server of ad hoc.
 * The request contains the {@link AHCommand}, the current {@link Page} and global properties in a key-value HashMap. 
 * <p>
 * This class is only a data holder, there is <b>no logic inside this class</b>.
 *
 */
public class Request implements IRequest
{
    private HashMap<String, XMLSerializable> properties;

    private AHCommand command;

    private Page currentPage;

    /**
     * Once set, this flag is never cleared, not even by readXMLElement.
     */
    private boolean remoteDesignerRequest = false;

    /**
     * Creates a new instance for the specified {@link AHCommand com}, {@link Page page} and props.   
     * 
     * @param com the command that determines handling of the passed {@link Page}
     * @param page the page the user made input for
     * @param props further properties 
     */
    public Request( AHCommand com, Page page, HashMap<String, XMLSerializable> props )
    {
        this.command = com;
        this.currentPage = page;
        // The map is kept as given, so later changes by the caller show up in this request.
        this.properties = props;
    }

    /**
     * Creates an empty request.
     */
    public Request()
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    public AHCommand getCommand()
    {
        return command;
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
    @Override
    public Element getXMLElement( Document document, Locale locale )
    {
        Element resultElement = document.createElement( AdHocXmlTag.Request.name() );
        if( remoteDesignerRequest )
        {
            // The attribute is written only when true. Its absence reads back as false.
            resultElement.setAttribute( AdHocXmlAttribute.remoteDesigner.name(), Boolean.TRUE.toString() );
        }
        if( command != null )
        {
            Element commandElement = document.createElement( AdHocXmlTag.Command.name() );
            commandElement.setTextContent( command.name() );
            resultElement.appendChild( commandElement );
        }
        if( currentPage != null )
        {
            resultElement.appendChild( currentPage.getXMLElement( document, locale ) );
        }
        if( properties != null )
        {
            resultElement.appendChild( AHBaseUtils.createPropertiesElement( document, properties, locale ) );
        }
        return resultElement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXMLElement( Element element )
    {
        String remote = element.getAttribute( AdHocXmlAttribute.remoteDesigner.name() );
        // A missing attribute gives an empty string, which parses to false. This only sets the
        // flag, so an instance already flagged stays flagged.
        if( remote != null && Boolean.parseBoolean( remote ) )
        {
            remoteDesignerRequest = true;
        }
        NodeList currentChildren = element.getChildNodes();
        for( int i = 0; i < currentChildren.getLength(); i++ )
        {
            Node currentChildNode = currentChildren.item( i );
            // Every child node must be named after an AdHocXmlTag constant, or valueOf throws
            // IllegalArgumentException.
            AdHocXmlTag currentTag = AdHocXmlTag.valueOf( currentChildNode.getNodeName() );
            switch( currentTag )
            {
                case Command:
                    // The text content must exactly match an AHCommand constant name.
                    this.command = AHCommand.valueOf( currentChildNode.getTextContent() );
                    break;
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
     * Validate equality of {@link Request}s
     * <p>
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof Request ) )
        {
            return false;
        }
        Request request = (Request)obj;

        // The remote designer flag takes no part in equality.
        return command == request.command
            && ( currentPage == null ? request.currentPage == null : currentPage.equals( request.currentPage ) )
            && ( properties == null ? request.properties == null : properties.equals( request.properties ) );
    }

    /**
     * @return true, if the request comes from the remote designer
     */
    @Override
    public boolean isRemoteDesignerRequest()
    {
        return remoteDesignerRequest;
    }


    /**
     * Set this Request as remote designer request
     */
    @Override
    public void setRemoteDesignerRequest()
    {
        remoteDesignerRequest = true;
    }
    
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "Ad hoc request:" );
		sb.append( " Command   =" ).append( command );
		sb.append( " Designer  =" ).append( remoteDesignerRequest );
		sb.append( " Properties=" );
		if( properties == null )
		{
			sb.append( "null" );
		}
		else if( properties.size() == 0 )
		{
			sb.append( "empty" );
		}
		else
		{
			// Entries appear in HashMap iteration order, which can differ between runs.
			sb.append( '[' );
			for( Map.Entry<String, XMLSerializable> entry : properties.entrySet() )
			{
				sb.append( " Entry:" ).append( entry.getKey() ).append( '=' ).append( entry.getValue() );
			}
			sb.append( ']' );
		}
		sb.append( " Page=" );
		if( currentPage == null )
		{
			sb.append( "null" );
		}
		else
		{
			sb.append( '(' ).append( currentPage.getPageType() ).append( ':' ).append( currentPage.getPageData() )
				.append( ':' ).append( currentPage.getUserChoices() ).append( ')' );
		}
		return sb.toString();
	}
}
