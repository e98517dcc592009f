package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base for all Value Objects that can relate to a report.
 */
public abstract class VO implements Copyable<VO>, XMLSerializable
{
    @Override
    public abstract VO copy();

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        return null;
    }

    @Override
    public void readXMLElement( Element element )
    {
        // nothing
    }

    /**
     * Returns value objects that this value object requires to exist. For example a SumVO requires its FieldVO
     * referenced to be present.
     *
     * @return the list of objects required
     */
    public List<VO> getReferencedVOs()
    {
        return new ArrayList<>();
    }

    /**
     * Simple comparision of two objects, similar to the equals convention. Null objects are allowed.
     *
     * @param obj1 object to compare
     * @param obj2 object to compare
     * @return true if the object are equal
     */
    public static boolean isEqual( Object obj1, Object obj2 )
    {
        if( obj1 != null && obj2 != null )
        {
            return obj1.equals( obj2 );
        }
        return obj1 == obj2;
    }

    /**
     * @return true if the object is considered empty, i.e. if it should not appear in the associated report
     */
    public abstract boolean isEmpty();
}
