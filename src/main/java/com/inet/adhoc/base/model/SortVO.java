package com.inet.adhoc.base.model;

import com.inet.adhoc.base.model.GroupVO.SortOrder;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The SortVO can contain a field and it's sort order. A list of SortVOs is in the GroupVO.
 *
 */
public class SortVO extends VO {

    private FieldVO field;

    private SortOrder sortOrder;

    /**
     * Only for XMLElement reading!
     */
    SortVO() {
        // Default constructor for xml reading
    }

    /**
     * Creates a SortVO with the specified field and it's sortOrder: "Ascending"
     *
     * @param field - field to sort
     */
    public SortVO(FieldVO field) {
        this( field, SortOrder.Ascending );
    }

    /**
     * Creates a SortVO with the specified field and it's sortOrder.
     *
     * @param field - field to sort
     * @param sortOrder - the sort order
     */
    public SortVO(FieldVO field, SortOrder sortOrder) {
        if( field == null ) {
            throw new IllegalArgumentException( "'field' is null" );
        }
        this.field = field;

        setSortOrder( sortOrder );
    }

    /**
     * Gets the contained field.
     *
     * @return Returns the field
     */
    public FieldVO getField() {
        return this.field;
    }

    /**
     * Gets the sort order.
     *
     * @return Returns the sortOrder
     */
    public SortOrder getSortOrder() {
        return this.sortOrder;
    }

    /**
     * Sets the sort order.
     *
     * @param pSortOrder - the sort order
     */
    public void setSortOrder(SortOrder pSortOrder) {
        this.sortOrder = pSortOrder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SortVO copy() {
        return new SortVO( field.copy(), sortOrder );
    }

    /**
     * Returns a representation of the vo of the type <code>XMLElement</code>.
     * 
     * @param doc
     * @param locale
     * @return
     * @see com.inet.adhoc.base.model.VO#getXMLElement(org.w3c.dom.Document, java.util.Locale)
     */
    @Override
    public Element getXMLElement(Document doc, Locale locale) {
        Element result = doc.createElement( AdHocXmlTag.Sort.name() );
        result.setAttribute( AdHocXmlAttribute.sortOrder.name(), sortOrder.name() );
        result.appendChild( field.getXMLElement( doc, locale ) );
        return result;
    }

    /**
     * Initializes this vo class by <code>XMLElement</code>
     * 
     * @param element
     * @see com.inet.adhoc.base.model.VO#readXMLElement(org.w3c.dom.Element)
     */
    @Override
    public void readXMLElement(Element element) {
        sortOrder = SortOrder.valueOf( element.getAttribute( AdHocXmlAttribute.sortOrder.name() ) );
        field = new FieldVO();
        field.readXMLElement( (Element)element.getFirstChild() );
    }

    /**
     * 
     * @param obj
     * @return
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if( !( obj instanceof SortVO ) ) {
            return false;
        }

        return this.sortOrder == ( (SortVO)obj ).sortOrder && this.field.equals( ( (SortVO)obj ).field );
    }

    /**
     * Returns a list if VOs contained in this VO
     * 
     * @return
     * @see com.inet.adhoc.base.model.VO#getReferencedVOs()
     */
    @Override
    public List<VO> getReferencedVOs() {
        List<VO> result = new ArrayList<VO>();
        result.add( field );
        return result;
    }

    @Override
    public boolean isEmpty() {
        return field == null;
    }
}
