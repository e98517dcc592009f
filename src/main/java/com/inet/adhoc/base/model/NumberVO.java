package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Number or simple int values
 */
public class NumberVO extends VO {

    private Number number;

    /**
     * only for reading xml
     */
    NumberVO() {
        // for readXMLElement
    }

    /**
     * Instantiates a new number vo.
     *
     * @param number the number
     */
    public NumberVO(Number number) {
        if( number == null ) {
            throw new IllegalArgumentException( "number is null" );
        }
        this.number = number;
    }

    /**
     * Gets the number.
     *
     * @return the number
     */
    public Number getNumber() {
        return number;
    }

    /* (non-Javadoc)
     * @see com.inet.adhoc.base.model.VO#copy()
     */
    @Override
    public NumberVO copy() {
        return new NumberVO( number );
    }

    /* (non-Javadoc)
     * @see com.inet.adhoc.base.model.VO#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if( obj instanceof NumberVO ) {
            return number.equals( ( (NumberVO)obj ).getNumber() );
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.inet.adhoc.base.model.VO#getXMLElement(org.w3c.dom.Document, java.util.Locale)
     */
    @Override
    public Element getXMLElement(Document document, Locale locale) {
        Element element = document.createElement( AdHocXmlTag.Number.name() );
        element.setAttribute( AdHocXmlAttribute.value.name(), String.valueOf( number.doubleValue() ) );
        return element;
    }

    /* (non-Javadoc)
     * @see com.inet.adhoc.base.model.VO#readXMLElement(org.w3c.dom.Element)
     */
    @Override
    public void readXMLElement(Element element) {
        String value = element.getAttribute( AdHocXmlAttribute.value.name() );
        number = new Double( value );
    }

    /* (non-Javadoc)
     * @see com.inet.adhoc.base.model.IEmptyCheck#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return false;
    }
}
