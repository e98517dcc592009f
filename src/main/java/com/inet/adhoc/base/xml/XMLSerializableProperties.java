package com.inet.adhoc.base.xml;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a wrapper object to provide serialization of java.util.Properties objects
 * to an XML DOM-tree
 */
public class XMLSerializableProperties implements XMLSerializable {
    private final Properties properties;

    /**
     * Creates a new instance and sets the data object to the specified
     * Properties object. The reference to the default properties will not be saved.
     * @param prop a property object
     */ 
    public XMLSerializableProperties(Properties prop){
        if(prop == null) {
            throw new IllegalArgumentException("'exprProps' is null");
        }
        
        properties = prop;
    }
    
    @Override
    public Element getXMLElement(Document doc, Locale locale) {
        Element ele = doc.createElement(AdHocXmlTag.PropertiesValue.name());
        for(Iterator<?> it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry<?,?> entry = (Map.Entry<?,?>)it.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            ele.appendChild(new XMLSerializableString(key).getXMLElement(doc, locale));
            ele.appendChild(new XMLSerializableString(value).getXMLElement(doc, locale));
        }
        return ele;
    }

    @Override
    public void readXMLElement(Element el) {
        NodeList nl = el.getChildNodes();
        properties.clear();
        for(int i=0;i<nl.getLength()-1;i+=2) {
            Node n = nl.item(i);
            Node nVal = nl.item(i+1);
            String key = n.getTextContent();
            String val = nVal.getTextContent();
            properties.setProperty(key, val);
        }
    }
    
    /**
     * Retrieves the contained Properties object
     * @return the inner Properties object
     */    
    public Properties getValue(){
        return properties;
    }
    
    /**
     * Returns a String representation of the internal properties object.
     * It will be obtained as follows: instance.getValue().toString()
     * @return a String representing the property data
     */    
    public String toString() {
        return "XMLProperties("+properties.toString()+")";
    }
}
