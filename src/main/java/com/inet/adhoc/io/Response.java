/*
 * Carries the server's answer to a Request: the page to show, the page types that are enabled and
 * available, and a property map whose KEY_RESPONSE entry decides validity. getXMLElement writes
 * the page, the properties and one element per page type under a Response tag, and readXMLElement
 * rebuilds the fields from such an element. equals compares all four fields, so a response and its
 * XML round trip can be checked against each other.
 */
package com.inet.adhoc.io;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Response for a {@link Request}
 *
 */
public class Response implements IResponse
{
    /**
     * Written as AvailablePageType elements, in list order.
     */
    private List<PageType> availablePageTypes;

    private Page currentPage;

    /**
     * Written as EnabledPageType elements, in list order.
     */
    private List<PageType> enabledPageTypes;

    private HashMap<String, XMLSerializable> properties;

    /**
     * Creates the response for given available PageTypes, current Page, enabled PageTypes and further properties.
     * 
     * @param availablePageTypes the PageTypes to be possibly be shown
     * @param currentPage the current Page to be shown
     * @param enabledPageTypes the enabled PageTypes
     * @param props further properties
     */
    public Response( List<PageType> availablePageTypes, Page currentPage, List<PageType> enabledPageTypes,
        HashMap<String, XMLSerializable> props )
    {
        // The lists and the map are stored as given, not copied.
        this.availablePageTypes = availablePageTypes;
        this.currentPage = currentPage;
        this.enabledPageTypes = enabledPageTypes;
        this.properties = props;
    }

    /**
     * Creates an empty response.
     */
    public Response()
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    public List<PageType> getAvailablePageTypes()
    {
        return availablePageTypes;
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
    public List<PageType> getEnabledPageTypes()
    {
        return enabledPageTypes;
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
        Element resultElement = document.createElement( AdHocXmlTag.Response.name() );
        if( currentPage != null )
        {
            resultElement.appendChild( currentPage.getXMLElement( document, locale ) );
        }
        // The properties element is appended even when properties is null.
        resultElement.appendChild( AHBaseUtils.createPropertiesElement( document, properties, locale ) );
        // A null list writes no elements; reading the result back gives an empty list, not null.
        if( enabledPageTypes != null )
        {
            for( PageType nextPageType : enabledPageTypes )
            {
                Element pageTypeEl = document.createElement( AdHocXmlTag.EnabledPageType.name() );
                pageTypeEl.setTextContent( nextPageType.name() );
                resultElement.appendChild( pageTypeEl );
            }
        }

        if( availablePageTypes != null )
        {
            for( PageType nextPageType : availablePageTypes )
            {
                Element pageTypeEl = document.createElement( AdHocXmlTag.AvailablePageType.name() );
                pageTypeEl.setTextContent( nextPageType.name() );
                resultElement.appendChild( pageTypeEl );
            }
        }
        return resultElement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXMLElement( Element element )
    {
        // Both lists are reset before reading, so page types never accumulate across calls. A page
        // or properties child that is absent leaves the earlier value in place.
        this.enabledPageTypes = new ArrayList<PageType>();
        this.availablePageTypes = new ArrayList<PageType>();
        NodeList currentChildren = element.getChildNodes();
        for( int i = 0; i < currentChildren.getLength(); i++ )
        {
            Node currentChildNode = currentChildren.item( i );
            // A child whose name matches no AdHocXmlTag constant makes valueOf throw
            // IllegalArgumentException.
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
                case EnabledPageType:
                    // Order and duplicates are kept, in document order.
                    this.enabledPageTypes.add( PageType.valueOf( currentChildNode.getTextContent() ) );
                    break;
                case AvailablePageType:
                    this.availablePageTypes.add( PageType.valueOf( currentChildNode.getTextContent() ) );
                    break;
            }
        }
    }

    /**
     * Validate equality of {@link Response}s
     * <p>
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof Response ) )
        {
            return false;
        }
        Response response = (Response)obj;

        // Objects.equals treats two nulls as equal; lists compare element by element in order.
        return Objects.equals( availablePageTypes, response.availablePageTypes )
            && Objects.equals( currentPage, response.currentPage )
            && Objects.equals( enabledPageTypes, response.enabledPageTypes )
            && Objects.equals( properties, response.properties );
    }

    /**
     * If the Response is valid
     * <p>
     * {@inheritDoc}
     */
    @Override
    public boolean isValidResponse()
    {
        if( properties == null )
        {
            // With no properties there is no response marker, so the response counts as valid.
            return true;
        }

        // KEY_RESPONSE must hold an XMLSerializableString, or the cast fails. A missing key counts
        // as valid; a value such as VALUE_RESPONSE_INVALID, which ErrorResponse.setType writes,
        // returns false.
        XMLSerializableString xmlSerString = (XMLSerializableString)properties.get( "KEY_RESPONSE" );
        if( xmlSerString != null && !"VALUE_RESPONSE_OK".equals( xmlSerString.getValue() ) )
        {
            return false;
        }
        return true;
    }
}
