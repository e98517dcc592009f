package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * VO for a report type, it's name and thumbnail
 */
public class ReportTypeVO extends BoundVO {

    /**
     * ID for an empty report.
     */
    public static final int TYPE_EMPTY_REPORT = -1;

    /**
     * ID for an empty, landscape report.
     */
    public static final int TYPE_EMPTY_REPORT_LANDSCAPE = -2;

    private int id;

    private String urlString;

    private String name;

    private String displayName;

    private byte[] thumbnail;

    /**
     * Instantiates a report type VO.
     *
     * @param id the id of the report
     * @param url the url to the report or <code>null</code>
     * @param name the name or displayname of the report.
     */
    public ReportTypeVO(int id, URL url, String name) {
        super();
        // name is required because it serves as the key and as the initial display name.
        if( name == null ) {
            throw new IllegalArgumentException( "null argument 'name'" );
        }
        this.id = id;
        // The URL is kept as a string and parsed again on every getURL call.
        this.urlString = url != null ? url.toString() : null;
        this.name = name;
        this.displayName = name;
    }

    /**
     * For reading.
     */
    public ReportTypeVO() {
        // for xml reading
    }

    /**
     * Gets the id.
     *
     * @return the id
     */
    public int getId() {
        return id;
    }

    /* (non-Javadoc)
     * @see com.inet.adhoc.base.model.BoundVO#getURL()
     */
    @Override
    public URL getURL() {
        if( urlString == null ) {
            return null;
        }
        try {
            return new URL( urlString );
        } catch( MalformedURLException e ) {
            AHBaseUtils.logException( e );
            return null;
        }
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Gets the DisplayName of the report type.
     * 
     * @param locale the locale
     * @return Returns the DisplayName.
     */
    public String getDisplayName(Locale locale) {
        // The locale is ignored; every locale gets the same display name.
        return displayName;
    }

    /**
     * Sets the thumbnail.
     *
     * @param pThumbnail the thumbnail
     */
    public void setThumbnail(byte[] pThumbnail) {
        // The array is stored by reference, and getThumbnail returns that same array. Changes by
        // the caller show through.
        thumbnail = pThumbnail;
    }

    /**
     * Gets the thumbnail.
     *
     * @return the thumbnail
     */
    public byte[] getThumbnail() {
        return thumbnail;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportTypeVO copy() {
        // The URL is passed as null and urlString is copied directly, so the string is not parsed
        // again. The thumbnail is cloned so the copy owns its own array.
        ReportTypeVO copy = new ReportTypeVO( id, null, name );
        copy.urlString = urlString;
        copy.displayName = displayName;
        copy.setThumbnail( thumbnail == null ? null : this.thumbnail.clone() );
        return copy;
    }

    /**
     * Returns a representation of the vo of the type <code>XMLElement</code>.
     * 
     * @param doc
     * @param locale
     * @return
     * @see com.inet.adhoc.base.model.VO#getXMLElement(org.w3c.dom.Document, java.util.Locale)
     */
    @Override
    public Element getXMLElement(Document doc, Locale locale) {
        Element result = doc.createElement( AdHocXmlTag.ReportType.name() );
        AdHocXmlAttribute.setAttribute( result, AdHocXmlAttribute.id, String.valueOf( getId() ) );
        AdHocXmlAttribute.setAttribute( result, AdHocXmlAttribute.name, getName() );
        AdHocXmlAttribute.setAttribute( result, AdHocXmlAttribute.displayname, getDisplayName( locale ) );
        // The url attribute is written only when set. Reading restores it only when present,
        // otherwise the previous urlString stays.
        if( this.urlString != null ) {
            AdHocXmlAttribute.setAttribute( result, AdHocXmlAttribute.url, this.urlString );
        }
        if( thumbnail != null ) {
            // Write the thumbnail
            result.appendChild( doc.createCDATASection( AHBaseUtils.encodeArrayToString( thumbnail ) ) );
        }
        return result;
    }

    /**
     * Initializes this vo class by <code>XMLElement</code>
     * 
     * @param element
     * @see com.inet.adhoc.base.model.VO#readXMLElement(org.w3c.dom.Element)
     */
    @Override
    public void readXMLElement(Element element) {
        // A missing or non-numeric id attribute throws NumberFormatException.
        id = Integer.parseInt( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.id ) );
        name = AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.name );
        displayName = AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.displayname );
        if( element.hasAttribute( AdHocXmlAttribute.url.name() ) ) {
            urlString = AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.url );
        }
        NodeList list = element.getChildNodes();
        // Only the first CDATA child is taken as the thumbnail. Without one, the thumbnail keeps
        // its previous value.
        for( int i = 0; i < list.getLength(); i++ ) {
            if( list.item( i ) instanceof CDATASection ) {
                thumbnail = AHBaseUtils.decodeStringToArray( ( (CDATASection)list.item( i ) ).getData() );
                break;
            }
        }
    }

    /**
     * Returns the name of the report type as key.
     * 
     * @return
     * @see com.inet.adhoc.base.model.BoundVO#getKey()
     */
    @Override
    public Object getKey() {
        // Two report types with the same name share one key.
        return getName();
    }

    /**
     * Returns a string representation of this VO
     * 
     * @return String
     */
    @Override
    public String toString() {
        return "Report '" + getName() + "', location:" + urlString;
    }

    @Override
    public boolean isEmpty() {
        // An instance built by the public constructor is never empty, because name cannot be null
        // there.
        return name == null && urlString == null;
    }
}
