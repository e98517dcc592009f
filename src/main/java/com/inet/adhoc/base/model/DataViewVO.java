package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.diff.IDiffCreator;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class describes a data view with its name, description, an optional
 * URL of the data source and the fields available in the view.
 */
public class DataViewVO extends BoundVO implements IDiffCreator
{

    private String name;

    private String displayName;

    private String displayDescription;

    private URL url;

    private String urlString;

    private List<FieldVO> fields = new ArrayList<FieldVO>();

    /**
     * name, url and fields are filled in by readXMLElement.
     */
    DataViewVO()
    {
    }

    /**
     * Constructs a new DataViewVO.
     *
     * @param name A Name by which this view will be identified.  Must not be <CODE>null</CODE>.
     * @param description A description for this view.  Can be <CODE>null</CODE>.
     * @param url The location of the data source. Must not be <CODE>null</CODE>.
     */
    public DataViewVO( String name, String description, URL url )
    {
        // The other constructor checks the name before the url is checked here.
        this( name, description );
        if( url == null )
        {
            throw new IllegalArgumentException( "url is null" );
        }
        this.url = url;
        this.urlString = url.toString();
    }

    /**
     * Constructs a new DataViewVO.
     * 
     * @param name A Name by which this view will be identified.  Must not be <code>null</code> and not an empty string.
     * @param description A description for this view.  Can be <code>null</code> or an empty string.  Will be written as CDATA inside the &lt;DataView&gt; &lt;/DataView&gt; tags.
     */
    public DataViewVO( String name, String description )
    {
        if( name == null || name.length() == 0 )
        {
            throw new IllegalArgumentException( "name is null" );
        }
        this.name = name;
        // A null description becomes an empty string, so the constructors and readXMLElement never
        // leave it null.
        this.displayDescription = description == null ? "" : description;
    }

    /**
     * {@inheritDoc}
     */
    public String getName()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayName( Locale locale )
    {
        // The locale is ignored. displayName stays null unless set by readXMLElement or copy.
        return displayName;
    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayDescription( Locale locale )
    {
        return displayDescription;
    }

    /**
     * {@inheritDoc}
     */
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element dataView = doc.createElement( AdHocXmlTag.DataView.name() );
        dataView.setAttribute( AdHocXmlAttribute.name.name(), getName() );
        dataView.setAttribute( AdHocXmlAttribute.displayname.name(), getDisplayName( locale ) );
        if( urlString != null )
        {
            dataView.setAttribute( AdHocXmlAttribute.url.name(), urlString );
        }

        String desc = getDisplayDescription( locale );
        if( desc != null )
        {
            // Blank descriptions are not written, so after a round trip they read back as an empty
            // string.
            if( desc.trim().length() > 0 )
            {
                dataView.appendChild( doc.createCDATASection( desc ) );
            }
        }

        Iterator<FieldVO> iter = this.fields.iterator();
        while( iter.hasNext() )
        {
            Element fieldElem = iter.next().getXMLElement( doc, locale );
            dataView.appendChild( fieldElem );
        }

        return dataView;
    }

    /**
     * {@inheritDoc}
     */
    public void readXMLElement( Element xmlElement )
    {
        // Reset so that a description from an earlier read does not survive when the element has
        // no CDATA section.
        this.displayDescription = "";
        this.name = xmlElement.getAttribute( AdHocXmlAttribute.name.name() );
        this.displayName = xmlElement.getAttribute( AdHocXmlAttribute.displayname.name() );
        try
        {
            String url = AdHocXmlAttribute.getAttribute( xmlElement, AdHocXmlAttribute.url );
            // An empty url value keeps the previous url and urlString. urlString is assigned
            // before parsing, so a malformed value leaves urlString set while url keeps its old
            // value, possibly null.
            if( url.length() > 0 )
            {
                this.urlString = url;
                this.url = new URL( url );
            }
        }
        catch( MalformedURLException mue )
        {
            // The given url string is invalid.
        }
        NodeList nodes = xmlElement.getChildNodes();
        // Fields are cleared in place, which also empties a list handed to setFields.
        this.fields.clear();
        for( int i = 0; i < nodes.getLength(); i++ )
        {
            Node node = nodes.item( i );
            // When several CDATA sections are present, the last one wins.
            if( node instanceof CDATASection )
            {
                this.displayDescription = ((CDATASection)node).getData();
            }
            else
                if( AdHocXmlTag.Field.name().equals( node.getNodeName() ) )
                {
                    FieldVO field = new FieldVO();
                    field.readXMLElement( (Element)node );
                    this.fields.add( field );
                }
        }
    }

    /**
     * {@inheritDoc}
     */
    public DataViewVO copy()
    {
        DataViewVO new_ = null;
        // This goes through the public constructors, so copying needs a non-empty name. urlString
        // is copied separately because it can be set while url is null.
        if( this.url == null )
        {
            new_ = new DataViewVO( this.name, this.displayDescription );
        }
        else
        {
            new_ = new DataViewVO( this.name, this.displayDescription, this.url );
        }
        new_.setFields( AHBaseUtils.copy( this.fields ) );
        new_.urlString = this.urlString;
        new_.displayName = this.displayName;
        return new_;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object other )
    {
        if( !(other instanceof DataViewVO) )
        {
            return false;
        }
        DataViewVO other_ = (DataViewVO)other;
        if( !this.name.equals( other_.getName() ) )
        {
            return false;
        }
        // Equality compares name, urlString and fields only. displayName, description and the URL
        // object play no part, which also avoids URL.equals resolving host names.
        if( this.urlString != null )
        {
            if( !this.urlString.equals( other_.urlString ) )
            {
                return false;
            }
        }
        else
            if( other_.urlString != null )
            {
                return false;
            }
        return this.fields != null ? this.fields.equals( other_.fields ) : other_.fields == null;
    }

    /**
     * Retrieves the url defined for this dataview or
     * <code>null</code> if it doesn't exist.
     * 
     * @return the url which is used by the data view. Can be <code>null</code>.
     */
    public URL getURL()
    {
        return url;
    }

    /**
     * Retrieves a List with FieldVO objects which represent the fields available in
     * this data view.
     *
     * @return a List with FieldVO objects.
     */
    public List<FieldVO> getFields()
    {
        return fields;
    }

    /**
     * Sets the fields available in the data view.
     *
     * @param fields A List with FieldVO objects.
     */
    public void setFields( List<FieldVO> fields )
    {
        if( fields == null )
        {
            throw new IllegalArgumentException( "Parameter 'fields' is null" );
        }
        this.fields = fields;
    }

    /**
     * Returns the FieldVO associated to the given name or <CODE>null</CODE>
     * 
     * @param fieldName The name of the field the user is looking for, if not null.
     * @return The FieldVO associated to the given name or <CODE>null</CODE> if no field has been found.
     */
    public FieldVO getField( String fieldName )
    {
        Iterator<FieldVO> iter = this.fields.iterator();
        while( iter.hasNext() )
        {
            FieldVO next = iter.next();
            // The first field with a matching getCCName is returned.
            if( next.getCCName().equals( fieldName ) )
            {
                return next;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Object getKey()
    {
        // The name doubles as the key.
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    public List<VO> getRemovedElements( VO oldState )
    {
        List<VO> removedElements = new ArrayList<VO>();
        if( !(oldState instanceof DataViewVO) )
        {
            return removedElements;
        }
        List<FieldVO> oldFlds = ((DataViewVO)oldState).getFields();
        if( oldFlds.size() == 0 )
        {
            return removedElements;
        }
        if( this.fields.size() == 0 )
        {
            removedElements.addAll( oldFlds );
            return removedElements;
        }
        Iterator<FieldVO> oldFields = oldFlds.iterator();
        while( oldFields.hasNext() )
        {
            FieldVO oldField = oldFields.next();
            boolean isRemoved = true;
            Iterator<FieldVO> actFields = this.fields.iterator();
            while( actFields.hasNext() )
            {
                FieldVO actField = actFields.next();
                // Fields are matched with FieldVO.equals, unlike ColumnVO, which compares the
                // field of each column.
                if( oldField.equals( actField ) )
                {
                    isRemoved = false;
                    break;
                }
            }
            if( isRemoved )
            {
                removedElements.add( oldField );
            }
        }
        return removedElements;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty()
    {
        // A view with a url but no fields is not empty. A urlString without a parsed url does not
        // count.
        return fields.isEmpty() && url == null;
    }
}
