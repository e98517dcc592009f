package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializableByteArray;
import com.inet.adhoc.base.xml.XMLSerializableString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * CSV data to upload as a new data view, with the settings to read it.
 * <p>
 * XML: <code>&lt;csvData name=".." separator="59" encoding="UTF-8" [locale="en"]&gt;[&lt;ByteArrayValue&gt;..&lt;/ByteArrayValue&gt;]
 * &lt;Column name=".." type="11"&gt;&lt;StringValue&gt;pattern&lt;/StringValue&gt;*&lt;/Column&gt;*&lt;/csvData&gt;</code>;
 * the separator is written as its character code.
 */
public class CSVPropsVO extends VO
{
    private String name;

    private byte[] csvData;

    private char separator;

    private String encoding;

    private Locale patternLocale;

    private List<ColumnDescription> columns;

    /**
     * @return the name of the data, e.g. the file name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name of the data, e.g. the file name
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * @return the CSV file content
     */
    public byte[] getCsvData()
    {
        return csvData;
    }

    /**
     * @param csvData the CSV file content
     */
    public void setCsvData( byte[] csvData )
    {
        this.csvData = csvData;
    }

    /**
     * @return the separator of the values, 0 if not known
     */
    public char getSeparator()
    {
        return separator;
    }

    /**
     * @param separator the separator of the values
     */
    public void setSeparator( char separator )
    {
        this.separator = separator;
    }

    /**
     * @return the encoding of the CSV data
     */
    public String getEncoding()
    {
        return encoding;
    }

    /**
     * @param encoding the encoding of the CSV data
     */
    public void setEncoding( String encoding )
    {
        this.encoding = encoding;
    }

    /**
     * @return the locale of the date patterns, or null for the default locale
     */
    public Locale getPatternLocale()
    {
        return patternLocale;
    }

    /**
     * @return the columns, or null
     */
    public List<ColumnDescription> getColumns()
    {
        return columns;
    }

    /**
     * Sets the columns.
     *
     * @param names the column names
     * @param types the value types of the columns, value types of {@link FieldVO}
     * @param patterns the date patterns per column, or null
     * @param patternLocale the locale of the date patterns, or null for the default locale
     */
    public void setColumns( String[] names, int[] types, String[][] patterns, Locale patternLocale )
    {
        // Replaces any earlier columns. names and types must have the same length, and patterns,
        // if given, at least that length; a shorter array throws ArrayIndexOutOfBoundsException.
        columns = new ArrayList<ColumnDescription>();
        for( int i = 0; i < names.length; i++ )
        {
            columns.add( new ColumnDescription( names[i], types[i], patterns == null ? null : patterns[i] ) );
        }
        this.patternLocale = patternLocale;
    }

    @Override
    public CSVPropsVO copy()
    {
        CSVPropsVO copy = new CSVPropsVO();
        copy.name = name;
        copy.csvData = csvData;
        copy.separator = separator;
        copy.encoding = encoding;
        copy.patternLocale = patternLocale;
        if( columns != null )
        {
            copy.columns = new ArrayList<ColumnDescription>();
            for( ColumnDescription cd : columns )
            {
                copy.columns.add( new ColumnDescription( cd.getName(), cd.getType(), cd.getPatterns() ) );
            }
        }
        return copy;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof CSVPropsVO ) )
        {
            return false;
        }
        CSVPropsVO other = (CSVPropsVO)obj;
        return isEqual( name, other.name ) && Arrays.equals( csvData, other.csvData ) && separator == other.separator
            && isEqual( encoding, other.encoding ) && isEqual( patternLocale, other.patternLocale )
            && isEqual( columns, other.columns );
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element element = doc.createElement( AdHocXmlTag.csvData.name() );
        AdHocXmlAttribute.setAttribute( element, AdHocXmlAttribute.name, name );
        // The separator is written as its character code, e.g. ';' becomes "59", and an unknown
        // separator becomes "0".
        element.setAttribute( "separator", Integer.toString( separator ) );
        element.setAttribute( "encoding", encoding );
        if( patternLocale != null )
        {
            element.setAttribute( "locale", patternLocale.toLanguageTag() );
        }
        if( csvData != null )
        {
            element.appendChild( new XMLSerializableByteArray( csvData ).getXMLElement( doc, locale ) );
        }
        if( columns != null )
        {
            for( ColumnDescription cd : columns )
            {
                Element column = doc.createElement( AdHocXmlTag.Column.name() );
                AdHocXmlAttribute.setAttribute( column, AdHocXmlAttribute.name, cd.getName() );
                AdHocXmlAttribute.setAttribute( column, AdHocXmlAttribute.type, Integer.toString( cd.getType() ) );
                if( cd.getPatterns() != null )
                {
                    for( String pattern : cd.getPatterns() )
                    {
                        column.appendChild( new XMLSerializableString( pattern ).getXMLElement( doc, locale ) );
                    }
                }
                element.appendChild( column );
            }
        }
        return element;
    }

    @Override
    public void readXMLElement( Element element )
    {
        name = AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.name );
        // A missing or non-numeric separator attribute throws NumberFormatException, so an element
        // must always carry one.
        separator = (char)Integer.parseInt( element.getAttribute( "separator" ) );
        encoding = element.getAttribute( "encoding" );
        // Without a locale attribute the patterns use the default locale. toLanguageTag and
        // forLanguageTag read each other's form.
        patternLocale = element.hasAttribute( "locale" ) ? Locale.forLanguageTag( element.getAttribute( "locale" ) ) : null;
        // Columns are reset because readColumn appends. A reused object therefore does not keep
        // columns from an earlier read.
        columns = null;
        NodeList children = element.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ )
        {
            Node child = children.item( i );
            // Children are matched by node name, and all other nodes, e.g. whitespace text, are
            // skipped.
            if( child.getNodeName().equals( AdHocXmlTag.ByteArrayValue.name() ) )
            {
                XMLSerializableByteArray data = new XMLSerializableByteArray( null );
                data.readXMLElement( (Element)child );
                csvData = data.getValue();
            }
            else if( child.getNodeName().equals( AdHocXmlTag.Column.name() ) )
            {
                readColumn( (Element)child );
            }
        }
    }

    /**
     * Every child of a Column is cast to Element, so a Column may hold only StringValue elements
     * and no text nodes. A Column without children reads back with null patterns, so an empty
     * pattern array written by getXMLElement also comes back as null.
     */
    private void readColumn( Element column )
    {
        NodeList children = column.getChildNodes();
        String[] patterns = null;
        if( children.getLength() > 0 )
        {
            patterns = new String[children.getLength()];
            for( int i = 0; i < patterns.length; i++ )
            {
                XMLSerializableString pattern = new XMLSerializableString( null );
                pattern.readXMLElement( (Element)children.item( i ) );
                patterns[i] = pattern.getValue();
            }
        }
        if( columns == null )
        {
            columns = new ArrayList<ColumnDescription>();
        }
        columns.add( new ColumnDescription( AdHocXmlAttribute.getAttribute( column, AdHocXmlAttribute.name ),
                                            Integer.parseInt( AdHocXmlAttribute.getAttribute( column, AdHocXmlAttribute.type ) ),
                                            patterns ) );
    }

    /**
     * @return true if there is no data to upload
     */
    @Override
    public boolean isEmpty()
    {
        // Only missing data counts as empty; a zero-length byte array is not empty.
        return csvData == null;
    }
}
