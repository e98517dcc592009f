package com.inet.adhoc.base.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents a wrapper object to provide serialization of integer values
 * to an XML DOM-tree
 */
public class XMLSerializableInteger implements XMLSerializable {
    private Integer number;

    /**
     * Creates a new instance and sets the integer property to the value
     * of the specified String.
     * @param intString String representing an integer value
     */    
    public XMLSerializableInteger(String intString){
        number = Integer.valueOf(intString);
    }
    
    /**
     * Creates a new instance and sets the integer property to the specified value
     * @param value integer value
     */    
    public XMLSerializableInteger(int value){
        number = Integer.valueOf(value);
    }
    
    @Override
    public Element getXMLElement(Document doc, Locale locale) {
        Element ele = doc.createElement(AdHocXmlTag.IntegerValue.name());
        ele.setTextContent(number.toString());
        return ele;
    }

    @Override
    public void readXMLElement(Element el) {
        number = Integer.valueOf(el.getTextContent());
    }
    
    /**
     * Reads the integer variable
     * @return the integer value as a primitive type
     */
    public int getValue(){
        return number.intValue();
    }
    
    /**
     * Returns a String representation of this object's internal integer value
     * @return a String representation of the integer value
     */
    public String toString() {
        return "XMLInteger(" + number.toString() + ")";
    }
    
    public boolean equals(Object obj) {
        return obj instanceof XMLSerializableInteger && ((XMLSerializableInteger)obj).number.equals(number);
    }
}
