/*
 * Keeps the document properties of a report (title, author, comment and four show flags) in one
 * map keyed by the string constants above. The map ignores null values, so a key is present only
 * once a non-null value was stored, and contains, isEmpty and the XML output all depend on that.
 * getXMLElement writes one child element per present key, and readXMLElement maps child elements
 * back onto the same keys by element name, so a round trip restores exactly the keys that were
 * set. Two instances are equal when their maps are equal.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * VO holding the document properties of a report.
 * 
 */
public class DocumentVO extends VO {

    public static final String KEY_REPORT_TITLE = "KEY_REPORT_TITLE";

    public static final String KEY_AUTOR = "KEY_AUTOR";

    public static final String KEY_COMMENT = "KEY_COMMENT";

    public static final String KEY_DATE = "KEY_DATE";

    public static final String KEY_TIME = "KEY_TIME";

    public static final String KEY_PAGE_NUMBER = "KEY_PAGE_NUMBER";

    public static final String KEY_RECORD_NUMBER = "KEY_RECORD_NUMBER";

    /**
     * Anonymous HashMap subclass whose put drops null values. Putting null does not remove an
     * earlier value, so the old value for that key stays. The initial capacity of 7 matches the
     * seven keys.
     */
    @SuppressWarnings("serial")
    private HashMap<String, Object> values = new HashMap<String, Object>( 7 )
    {

        private Object putIfNotNull( String key, Object value )
        {
            if( value != null ) {
                return super.put( key, value );
            } else {
                return null;
            }
        }

        @Override
        public Object put( String key, Object value )
        {
            return putIfNotNull( key, value );
        }
    };

    /**
     * Checks if the key is contained.
     * 
     * @param key
     * @return if the key is contained.
     */
    public boolean contains( String key )
    {
        // True only for keys that once received a non-null value. A flag stored as false still
        // counts as contained.
        return values.containsKey( key );
    }

    /**
     * Set a title.
     * 
     * @param title
     */
    public void setReportTitle( String title )
    {
        // A null title is ignored by the map, so calling this with null after a title was set
        // keeps the old title.
        values.put( KEY_REPORT_TITLE, title );
    }

    public String getReportTitle( Locale clientLocale )
    {
        return (String)values.get( KEY_REPORT_TITLE );
    }

    /**
     * Set the Author
     * 
     * @param autor
     */
    public void setAuthor( String autor )
    {
        values.put( KEY_AUTOR, autor );
    }

    public String getAuthor()
    {
        return (String)values.get( KEY_AUTOR );
    }

    public void setComment( String comment )
    {
        values.put( KEY_COMMENT, comment );
    }

    public String getComment( Locale clientLocale )
    {
        return (String)values.get( KEY_COMMENT );
    }

    /**
     * The boolean is autoboxed and always stored, so even false makes the key present and adds the
     * flag to the XML output.
     */
    public void setDate( boolean show )
    {
        values.put( KEY_DATE, show );
    }

    public boolean getDate()
    {
        Boolean b = ( Boolean )values.get( KEY_DATE );
        // A flag that was never set reads as false. The null check avoids unboxing null.
        return b != null && b;
    }

    public void setTime( boolean show )
    {
        values.put( KEY_TIME, show );
    }

    public boolean getTime()
    {
        Boolean b = ( Boolean )values.get( KEY_TIME );
        return b != null && b;
    }

    public void setPageNumber( boolean show )
    {
        values.put( KEY_PAGE_NUMBER, show );
    }

    public boolean getPageNumber()
    {
        Boolean b = ( Boolean )values.get( KEY_PAGE_NUMBER );
        return b != null && b;
    }

    public void setRecordNumber( boolean show )
    {
        values.put( KEY_RECORD_NUMBER, show );
    }

    public boolean getRecordNumber()
    {
        Boolean b = ( Boolean )values.get( KEY_RECORD_NUMBER );
        return b != null && b;
    }

    @Override
    public boolean isEmpty() {
		// Stays true until any setter stores a non-null value, including a false flag.
		return values.isEmpty();
	}

	@Override
	public DocumentVO copy(){
		// The stored values are only Strings and Booleans, so copying the entries is enough to
		// keep the copy independent when either side is later changed.
		DocumentVO copy = new DocumentVO();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			copy.values.put(entry.getKey(), entry.getValue());
		}		
		return copy;
	}
	
	@Override
 	public boolean equals( Object obj )
    {
        if( !( obj instanceof DocumentVO ) ) {
            return false;
        }
        return values.equals( ( ( DocumentVO )obj ).values );
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element document = doc.createElement( AdHocXmlTag.Document.name() );
        // Child elements are always written in this fixed order, whatever order the setters were
        // called in: title, record number, page number, date, time, comment, author.
        if( contains( KEY_REPORT_TITLE ) ) {
            Element reportTitle = doc.createElement( AdHocXmlAttribute.reportTitle.name() );
            reportTitle.setTextContent( getReportTitle( locale ) );
            document.appendChild( reportTitle );
        }
        if( contains( KEY_RECORD_NUMBER ) ) {
            Element recordNumber = doc.createElement( AdHocXmlAttribute.showRecordNumber.name() );
            recordNumber.setTextContent( booleanText( KEY_RECORD_NUMBER ) );
            document.appendChild( recordNumber );
        }
        if( contains( KEY_PAGE_NUMBER ) ) {
            Element pageNumber = doc.createElement( AdHocXmlAttribute.showPageNumber.name() );
            pageNumber.setTextContent( booleanText( KEY_PAGE_NUMBER ) );
            document.appendChild( pageNumber );
        }
        if( contains( KEY_DATE ) ) {
            Element executionDate = doc.createElement( AdHocXmlAttribute.showExecutionDate.name() );
            executionDate.setTextContent( booleanText( KEY_DATE ) );
            document.appendChild( executionDate );
        }
        if( contains( KEY_TIME ) ) {
            Element executionTime = doc.createElement( AdHocXmlAttribute.showExecutionTime.name() );
            executionTime.setTextContent( booleanText( KEY_TIME ) );
            document.appendChild( executionTime );
        }
        if( contains( KEY_COMMENT ) ) {
            Element comment = doc.createElement( AdHocXmlAttribute.comment.name() );
            comment.setTextContent( getComment( locale ) );
            document.appendChild( comment );
        }
        if( contains( KEY_AUTOR ) ) {
            Element author = doc.createElement( AdHocXmlAttribute.author.name() );
            author.setTextContent( (String)values.get( KEY_AUTOR ) );
            document.appendChild( author );
        }
        return document;
    }

    /**
     * Returns "true" or "false" for a stored flag, and null when the key is absent. getXMLElement
     * checks contains before each call, so it only gets the non-null path.
     */
    private String booleanText( String key )
    {
        Boolean bool = (Boolean)values.get( key );
        if( bool == null ) {
            return null;
        }
        return bool.toString();
    }

    @Override
    public void readXMLElement( Element element )
    {
        // Existing values are not cleared first, so keys whose elements are missing keep their
        // earlier values. Text nodes and unknown element names match no branch and are skipped.
        NodeList entries = element.getChildNodes();
        for( int i = 0; i < entries.getLength(); i++ ) {
            Node entry = entries.item( i );
            String name = entry.getNodeName();
            if( AdHocXmlAttribute.reportTitle.name().equals( name ) ) {
                setReportTitle( entry.getTextContent() );
            } else if( AdHocXmlAttribute.comment.name().equals( name ) ) {
                setComment( entry.getTextContent() );
            } else if( AdHocXmlAttribute.author.name().equals( name ) ) {
                setAuthor( entry.getTextContent() );
            } else if( AdHocXmlAttribute.showRecordNumber.name().equals( name ) ) {
                storeBooleanText( entry.getTextContent(), KEY_RECORD_NUMBER );
            } else if( AdHocXmlAttribute.showPageNumber.name().equals( name ) ) {
                storeBooleanText( entry.getTextContent(), KEY_PAGE_NUMBER );
            } else if( AdHocXmlAttribute.showExecutionDate.name().equals( name ) ) {
                storeBooleanText( entry.getTextContent(), KEY_DATE );
            } else if( AdHocXmlAttribute.showExecutionTime.name().equals( name ) ) {
                storeBooleanText( entry.getTextContent(), KEY_TIME );
            }
        }
    }

    /**
     * Boolean.valueOf treats only "true" in any letter case as true. For example, "TRUE" stores
     * true, while "yes" or " true" with a space stores false. Null text leaves the key unchanged.
     */
    private void storeBooleanText( String text, String index )
    {
        if( text != null ) {
            values.put( index, Boolean.valueOf( text ) );
        }
    }
}
