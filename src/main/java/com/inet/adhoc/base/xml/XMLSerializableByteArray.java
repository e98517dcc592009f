package com.inet.adhoc.base.xml;

import com.inet.adhoc.base.AHBaseUtils;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents a wrapper object to provide serialization of byte arrays
 * to an XML DOM-tree
 */
public class XMLSerializableByteArray implements XMLSerializable {
    private byte[] bytes;

    /**
     * Creates a new instance and sets the byte array property to the specified byte array
     * @param arr a byte array
     */    
    public XMLSerializableByteArray(byte[] arr){
        bytes = arr;
    }
    
    @Override
    public Element getXMLElement(Document doc, Locale locale) {
        Element ele = doc.createElement(AdHocXmlTag.ByteArrayValue.name());
        try {
            ele.setTextContent(AHBaseUtils.encodeArrayToString(bytes));
        } catch(Exception ioe) {
            throw new IllegalStateException("not a byte array!", ioe);
        }
        return ele;
    }

    @Override
    public void readXMLElement(Element el) {
        bytes = AHBaseUtils.decodeStringToArray(el.getTextContent());
    }
    
    /**
     * Reads the byte array
     * @return the byte array
     */
    public byte[] getValue(){
        return bytes;
    }

    /**
     * Returns a String representation of the internal byte array data
     * @return a String describing the internal byte array
     */
    public String toString() {
        return "XMLByteArray(" + (bytes != null ? bytes.length : 0) + " bytes)";
    }
}
