package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializableString;

import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The VO which describes the results of a database refresh.
 */
public class RefreshResultVO extends VO {

    private VOList<FieldVO> missedColumns;

    private TableSourceVO table;

    private XMLSerializableString errorMessage;

    /**
     * Constructor for this VO.
     * 
     * @param tableSource the actually refreshed version of a TableSourceVO
     * @param missedFields the fields that were defined in the xml report at report runtime and
     *            are missing now, i.e. after the new connection was established.
     * @param errorMessage the error message for the refresh
     */
    public RefreshResultVO(TableSourceVO tableSource, VOList<FieldVO> missedFields, String errorMessage) {
        this.table = tableSource;
        this.missedColumns = missedFields;
        // errorMessage is never null after construction, even for a null message. getErrorMessage
        // depends on this.
        this.errorMessage = new XMLSerializableString( errorMessage );
    }

    /**
     * Gets the error message for the refresh.
     * 
     * @return the error message
     */
    public String getErrorMessage() {
        return this.errorMessage.getValue();
    }

    /* (non-Javadoc)
     * @see com.inet.adhoc.base.model.VO#copy()
     */
    @Override
    public VO copy() {
        // The table and the missed columns are copied with their own copy methods. The message is
        // passed on as a string.
        return new RefreshResultVO( this.table == null ? null : this.table.copy(),
                                    this.missedColumns == null ? null : this.missedColumns.copy(), getErrorMessage() );
    }

    /* (non-Javadoc)
     * @see com.inet.adhoc.base.model.VO#getXMLElement(org.w3c.dom.Document, java.util.Locale)
     */
    @Override
    public Element getXMLElement(Document document, Locale locale) {
        Element element = document.createElement( AdHocXmlTag.RefreshResult.name() );
        if( this.table != null ) {
            element.appendChild( table.getXMLElement( document, locale ) );
        }
        if( this.missedColumns != null ) {
            element.appendChild( missedColumns.getXMLElement( document, locale ) );
        }
        // The error message element is always written, while the table and the list are written
        // only when present.
        element.appendChild( errorMessage.getXMLElement( document, locale ) );
        return element;
    }

    /* (non-Javadoc)
     * @see com.inet.adhoc.base.model.VO#readXMLElement(org.w3c.dom.Element)
     */
    @Override
    public void readXMLElement(Element element) {
        NodeList children = element.getChildNodes();
        // Children are matched by tag name, so their order does not matter. Text nodes and unknown
        // tags are skipped, and a repeated tag overwrites the earlier one.
        for( int i = 0; i < children.getLength(); i++ ) {
            Node child = children.item( i );
            if( AdHocXmlTag.TableSource.name().equals( child.getNodeName() ) ) {
                this.table = new TableSourceVO();
                this.table.readXMLElement( (Element)child );
            } else if( AdHocXmlTag.VOList.name().equals( child.getNodeName() ) ) {
                // A part absent from the XML keeps whatever this instance held before.
                this.missedColumns = new VOList<FieldVO>();
                this.missedColumns.readXMLElement( (Element)child );
            } else if( AdHocXmlTag.StringValue.name().equals( child.getNodeName() ) ) {
                this.errorMessage = new XMLSerializableString( null );
                this.errorMessage.readXMLElement( (Element)child );
            }
        }
    }

    /**
     * Gets the actually refreshed version of a TableSourceVO.
     * 
     * @return the refreshed table source vo or <code>null</code> if the datasource is currently
     *         not available
     */
    public TableSourceVO getTable() {
        return table;
    }

    /**
     * Gets the missedColumns.
     *
     * @return the missedColumns
     */
    public List<FieldVO> getMissedColumns() {
        // null means no list was given, which is different from an empty list of missed columns.
        if( missedColumns == null ) {
            return null;
        }
        return missedColumns.getVOList();
    }

    @Override
    public boolean isEmpty() {
        // the table may be null but the result is still defined
        return false;
    }
}
