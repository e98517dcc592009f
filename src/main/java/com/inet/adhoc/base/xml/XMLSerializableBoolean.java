package com.inet.adhoc.base.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents a wrapper object to provide serialization of boolean values
 * to an XML DOM-tree
 */
public class XMLSerializableBoolean implements XMLSerializable {
    private Boolean flag;

    /**
     * Creates a new instance and sets the boolean property to the value
     * of the specified String. If the String is &quot;true&quot; the property will be set to true.
     * If the String is &quot;false&quot; the property will be set to false.
     * @param boolString String representing a boolean
     */    
    public XMLSerializableBoolean(String boolString){
        flag = Boolean.valueOf(boolString);
    }
    
    /**
     * Creates a new instance and sets the flag to the specified value
     * @param value boolean value
     */
    public XMLSerializableBoolean(boolean value){
        flag = Boolean.valueOf(value);
    }
    
    @Override
    public Element getXMLElement(Document doc, Locale locale) {
        Element ele = doc.createElement(AdHocXmlTag.BooleanValue.name());
        ele.setTextContent(flag.toString());
        return ele;
    }

    @Override
    public void readXMLElement(Element el) {
        flag = Boolean.valueOf(el.getTextContent());
    }
    
    /**
     * Reads the value
     * @return the boolean value as a primitive type
     */
    public boolean getValue(){
        return flag.booleanValue();
    }

    /**
     * Returns a String representation of the internal boolean value
     * @return &quot;true&quot; or &quot;false&quot; depending on the internal state
     */
    public String toString() {
        return "XMLBoolean(" + flag.toString() + ")";
    }
}
