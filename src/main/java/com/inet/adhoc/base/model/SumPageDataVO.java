package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * List of fields and groups shown on a page.
 */
public class SumPageDataVO extends VO implements IEmptyCheck
{
    private List<FieldVO> fields = new ArrayList<>();

    private List<GroupVO> groups = new ArrayList<>();

    /**
     * Initializing with a new default list
     */
    public SumPageDataVO()
    {
    }

    /**
     * Set the list of fields for this page
     * <p>
     * Null reference not allowed. Will result in an empty list
     * </p>
     *
     * @param fieldList the new list
     */
    public void setFields( List<FieldVO> fieldList )
    {
        fields = fieldList == null ? new ArrayList<>() : fieldList;
    }

    /**
     * Returns the list of fields associated with this page
     *
     * @return the list
     */
    public List<FieldVO> getFields()
    {
        return fields;
    }

    /**
     * @return groups
     */
    public List<GroupVO> getGroups()
    {
        return groups;
    }

    /**
     * @param groups set groups
     */
    public void setGroups( List<GroupVO> groups )
    {
        this.groups = groups == null ? new ArrayList<>() : groups;
    }

    @Override
    public VO copy()
    {
        SumPageDataVO copy = new SumPageDataVO();
        copy.setFields( AHBaseUtils.copy( fields ) );
        copy.setGroups( AHBaseUtils.copy( groups ) );
        return copy;
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element element = doc.createElement( AdHocXmlTag.SumsPageData.name() );
        for( FieldVO field : fields )
        {
            element.appendChild( field.getXMLElement( doc, locale ) );
        }
        for( GroupVO group : groups )
        {
            element.appendChild( group.getXMLElement( doc, locale ) );
        }
        return element;
    }

    @Override
    public void readXMLElement( Element element )
    {
        fields.clear();
        groups.clear();
        NodeList children = element.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ )
        {
            Node child = children.item( i );
            if( AdHocXmlTag.Field.name().equals( child.getNodeName() ) )
            {
                FieldVO field = new FieldVO();
                field.readXMLElement( (Element)child );
                fields.add( field );
            }
            else if( AdHocXmlTag.Group.name().equals( child.getNodeName() ) )
            {
                GroupVO group = new GroupVO();
                group.readXMLElement( (Element)child );
                groups.add( group );
            }
        }
    }

    @Override
    public boolean isEmpty()
    {
        return fields == null || fields.size() == 0;
    }
}
