package com.inet.adhoc.base.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object that can be written to and read from an element of an XML DOM tree.
 */
public interface XMLSerializable {

    /**
     * Creates the element that represents this object.
     * @param doc the document the element is created for
     * @param locale the locale for locale dependent values
     * @return the new element, not yet appended
     */
    Element getXMLElement(Document doc, Locale locale);

    /**
     * Reads the state of this object from an element created by {@link #getXMLElement(Document, Locale)}.
     * @param element the element to read
     */
    void readXMLElement(Element element);
}
