package com.inet.adhoc.base.page;

import com.inet.adhoc.base.model.ModelFactory;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One page of the wizard as it travels between client and server: its type, the data the server offers for it
 * (page data) and what the user chose on it (user choices).
 * <p>
 * XML: <code>&lt;Page type="Column"&gt;&lt;PageData&gt;VO&lt;/PageData&gt;&lt;UserChoices&gt;VO&lt;/UserChoices&gt;&lt;/Page&gt;</code>,
 * each wrapper omitted if its VO is null.
 */
public class Page
{
    private PageType pageType;

    private VO userChoices;

    private VO pageData;

    /**
     * Creates an empty page, for XML reading.
     */
    public Page()
    {
        // filled by readXMLElement
    }

    /**
     * Creates a page without page data and user choices.
     * @param pageType the type of the page
     */
    public Page( PageType pageType )
    {
        this( pageType, null, null );
    }

    /**
     * Creates a page.
     * @param pageType the type of the page
     * @param userChoices what the user chose on the page, can be null
     * @param pageData the data offered for the page, can be null
     */
    public Page( PageType pageType, VO userChoices, VO pageData )
    {
        this.pageType = pageType;
        this.userChoices = userChoices;
        this.pageData = pageData;
    }

    /**
     * @return the type of the page
     */
    public PageType getPageType()
    {
        return pageType;
    }

    /**
     * @return what the user chose on the page, can be null
     */
    public VO getUserChoices()
    {
        return userChoices;
    }

    /**
     * @param userChoices what the user chose on the page, can be null
     */
    public void setUserChoices( VO userChoices )
    {
        this.userChoices = userChoices;
    }

    /**
     * @return the data offered for the page, can be null
     */
    public VO getPageData()
    {
        return pageData;
    }

    /**
     * @param pageData the data offered for the page, can be null
     */
    public void setPageData( VO pageData )
    {
        this.pageData = pageData;
    }

    /**
     * Creates the Page element.
     * @param doc the document
     * @param locale the locale
     * @return the element
     */
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element page = doc.createElement( AdHocXmlTag.Page.name() );
        AdHocXmlAttribute.setAttribute( page, AdHocXmlAttribute.type, pageType.name() );
        appendVO( doc, locale, page, AdHocXmlTag.PageData, pageData );
        appendVO( doc, locale, page, AdHocXmlTag.UserChoices, userChoices );
        return page;
    }

    private static void appendVO( Document doc, Locale locale, Element page, AdHocXmlTag tag, VO vo )
    {
        if( vo != null )
        {
            Element wrapper = doc.createElement( tag.name() );
            wrapper.appendChild( vo.getXMLElement( doc, locale ) );
            page.appendChild( wrapper );
        }
    }

    /**
     * Reads the page from a Page element.
     * @param element the element
     */
    public void readXMLElement( Element element )
    {
        pageType = PageType.valueOf( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.type ) );
        NodeList children = element.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ )
        {
            Node child = children.item( i );
            if( child.getNodeName().equals( AdHocXmlTag.PageData.name() ) )
            {
                pageData = ModelFactory.readVO( (Element)child.getFirstChild() );
            }
            else if( child.getNodeName().equals( AdHocXmlTag.UserChoices.name() ) )
            {
                userChoices = ModelFactory.readVO( (Element)child.getFirstChild() );
            }
        }
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof Page ) )
        {
            return false;
        }
        Page page = (Page)obj;
        return pageType == page.pageType && VO.isEqual( userChoices, page.userChoices ) && VO.isEqual( pageData, page.pageData );
    }

    @Override
    public int hashCode()
    {
        // VOs have no value hash codes
        return pageType == null ? 0 : pageType.hashCode();
    }
}
