package com.inet.adhoc.base.xml;

import java.io.Serializable;
import java.util.Locale;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class can be used to wrap a String object and provides functionality for serialization to an
 * XML DOM tree.
 */
public class XMLSerializableString implements XMLSerializable, Serializable {

    //<--- begin of serialized attributes
    private String text;
    //<--- end of serialized attributes

    /**
     * Creates a new instance of the class XMLSerializableString and sets the returned value of the <code>toString()</code>
     * method to the specified String. A null value will be converted
     * to an empty String (For example by the <code>getXMLElement()</code> method).
     * @param text String which will be returned when calling the <code>toString()</code> method.
     */
    public XMLSerializableString(String text) {
        this.text = text;
    }

    /**
     * Returns the object's String value
     * @return the objects String value
     */
    public String getValue(){
        return text;
    }
    
    /**
     * Sets the object' String value
     * @param string the new String
     */
    public void setValue(String string){
        this.text = string;
    }

    @Override
    public Element getXMLElement(Document doc, Locale locale) {
        Element ele = doc.createElement(AdHocXmlTag.StringValue.name());
        ele.appendChild(doc.createCDATASection(text != null ? text : ""));
        if(text == null) {
            ele.setAttribute("isNull", "true");
        }
        return ele;
    }

    @Override
    public void readXMLElement(Element el) {
        NodeList nl = el.getChildNodes();
        if(nl.getLength() == 0) {
            text = "";
            return;
        }
        CDATASection n = (CDATASection)nl.item(0);
        text = n.getData();
        if(el.hasAttribute("isNull")) {
            text = null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof XMLSerializableString) && (text == null ? ((XMLSerializableString)obj).text == null : text.equals(((XMLSerializableString)obj).text));
    }

    /**
     * Returns the String which was passed to the constructor.
     * @return String passed to the constructor.
     */
    public String toString() {
        return text;
    }
}
