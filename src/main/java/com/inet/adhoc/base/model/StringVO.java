/*
 * Wraps a single string as a value object and moves it to and from XML: getXMLElement nests the
 * element written by XMLSerializableString inside a String-tagged element, and readXMLElement
 * expects that same nesting when reading it back.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializableString;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Value object holding a single string
 */
public class StringVO extends VO {

    private String value;

    public StringVO() {
    }

    /**
     * @param string the value
     */
    public StringVO( String string ) {
        this.value = string;
    }

    @Override
    public void readXMLElement( Element element ) {
        XMLSerializableString stringReader = new XMLSerializableString( "" );
        // The cast assumes the first child is the element that getXMLElement appended; a text node
        // or no child at all would fail here.
        stringReader.readXMLElement( (Element)element.getFirstChild() );
        value = stringReader.getValue();
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale ) {
        XMLSerializableString stringWriter = new XMLSerializableString( value );
        Element element = doc.createElement( AdHocXmlTag.String.name() );
        element.appendChild( stringWriter.getXMLElement( doc, locale ) );
        return element;
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty even when the value is null.
        return false;
    }

    @Override
    public VO copy() {
        // Returns this same instance, so the copy and the original share state, including changes
        // made by readXMLElement.
        return this;
    }

    /**
     * @return value
     */
    public String getValue() {
        return value;
    }

}
