package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializableByteArray;

import java.util.Locale;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * VO holding the file name and/or the zipped xml data of a report.
 */
public class ReportInfoVO extends VO {

    static private enum ReportInfoAttribute {
                                             filename, zipdata
    }

    /**
     * The serialized xml template of the report in a zipped representation, or null.
     */
    private byte[] zippedXmlData;

    /**
     * filename, when read from filesystem.
     */
    private String fileName;

    /**
     * 
     * Constructor for ReportInfoVO.
     *
     * @param pZippedData the zipped xml data, may be null
     * @param pFileName the file name, may be null
     */
    public ReportInfoVO( byte[] pZippedData, String pFileName ) {
        zippedXmlData = pZippedData;
        fileName = pFileName;
    }

    @Override
    public VO copy() {
        return new ReportInfoVO( zippedXmlData, fileName );
    }

    @Override
    public Element getXMLElement( Document document, Locale locale ) {
        Element element = document.createElement( AdHocXmlTag.reportData.name() );

        if( fileName != null ) {
            Element subelement = document.createElement( ReportInfoAttribute.filename.name() );
            element.appendChild( subelement );

            subelement.appendChild( document.createCDATASection( fileName ) );
        }

        if( zippedXmlData != null ) {
            Element subelement = document.createElement( ReportInfoAttribute.zipdata.name() );
            subelement.appendChild( new XMLSerializableByteArray( zippedXmlData ).getXMLElement( document, locale ) );
            element.appendChild( subelement );
        }
        return element;
    }

    static private ReportInfoAttribute toAttribute(Node n) {
        final String name = n.getNodeName();
        try {
            return ReportInfoAttribute.valueOf( name );
        } catch( Exception ex ) {
            // ignore
            return null;
        }
    }

    @Override
    public void readXMLElement( Element element ) {
        // all elements might be null
        if( !element.getNodeName().equals( AdHocXmlTag.reportData.name() ) ) {
            return;
        }

        NodeList list = element.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ ) {
            final Node subnode = list.item( i );
            final ReportInfoAttribute a = toAttribute( subnode );
            if( ( subnode instanceof Element ) ) {
                switch( a ) {
                    case filename:
                        this.fileName = ( (CDATASection)subnode.getFirstChild() ).getData();
                        break;
                    case zipdata:
                        XMLSerializableByteArray ser = new XMLSerializableByteArray( null );
                        ser.readXMLElement( (Element)subnode.getFirstChild() );
                        zippedXmlData = ser.getValue();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Gets the fileName.
     *
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Gets the zippedXmlData.
     *
     * @return the zippedXmlData
     */
    public byte[] getZippedXmlData() {
        return zippedXmlData;
    }

    /**
     * Returns true if neither zipped data nor a file name is set.
     */
    @Override
    public boolean isEmpty() {
        return zippedXmlData == null && fileName == null;
    }
}
