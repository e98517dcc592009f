package com.inet.adhoc.base.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents a wrapper object to provide serialization of long values
 * to an XML DOM-tree
 */
public class XMLSerializableLong implements XMLSerializable {
    private Long number;

    /**
     * Creates a new instance and sets the long property to the value
     * of the specified String. If the String is not a valid representation
     * of a long primitive type a NumberFormatException will be thrown.
     * @param longString String representing a long value
     */    
    public XMLSerializableLong(String longString){
        number = Long.valueOf(longString);
    }
    
    /**
     * Creates a new instance and sets the long property to the specified value
     * @param value long value
     */    
    public XMLSerializableLong(long value){
        number = Long.valueOf(value);
    }
    
    
    @Override
    public Element getXMLElement(Document doc, Locale locale) {
        Element ele = doc.createElement(AdHocXmlTag.LongValue.name());
        ele.setTextContent(number.toString());
        return ele;
    }

    @Override
    public void readXMLElement(Element el) {
        number = Long.valueOf(el.getTextContent());
    }
    
    /**
     * Reads the long value of this object
     * @return the long value as a primitive type
     */
    public long getValue(){
        return number.longValue();
    }

    /**
     * Returns a String representation of the internal long value
     * @return a String representation of the long value
     */
    public String toString() {
        return "XMLLong(" + number.toString() + ")";
    }
}
