/*
 * Holds the column section of a report: the shown columns, their sort fields, an optional column
 * layout and a flag for the column selection dialog. The XML methods write and rebuild this state;
 * readXMLElement clears it first, so reading replaces rather than merges. As a diff consumer it
 * drops columns and sort fields whose field was removed and shrinks the layout markers to match.
 * As a diff creator it reports which old columns no longer appear in the current state.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.model.diff.IDiffCreator;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class contains the data for the Columns section in AdHoc.
 */
public class ColumnVO extends VO implements IEmptyCheck, IDiffConsumer, IDiffCreator
{

    /**
     * Sort order entries; the setter stores the given list itself and rejects null, so this field
     * is never null.
     */
    private List<SortVO> sortFields = new ArrayList<SortVO>();

    /**
     * Report columns in display order; index i lines up with layout marker i, which notifyRemoval
     * relies on when it removes both by the same indices.
     */
    private List<FormattedFieldVO> columns = new ArrayList<FormattedFieldVO>();

    /**
     * Optional layout; null means no marker positions, and getVisibleColumns then returns every
     * column.
     */
    private LayoutVO layoutVO;

    /**
     * Written to XML and copied, but not compared in equals.
     */
    private boolean columnListEnabled;

    /**
     * Get a List with SortVO objects.
     * @return a List with SortVO objects.
     */
    public List<SortVO> getSortFields()
    {
        return sortFields;
    }

    /**
     * Set a List with SortVO objects
     * @param sortFields a List with SortVO objects
     */
    public void setSortFields( List<SortVO> sortFields )
    {
        if( sortFields == null )
        {
            throw new IllegalArgumentException( "Parameter 'sortFields' is null" );
        }
        this.sortFields = sortFields;
    }

    /**
     * Get a List with FormattedFieldVO objects.
     * @return a List with FormattedFieldVO objects
     */
    public List<FormattedFieldVO> getColumns()
    {
        return columns;
    }

    /**
     * Returns a list with all visible columns
     * 
     * @return a list with all visible columns
     */
    public List<FormattedFieldVO> getVisibleColumns()
    {
        // Without a layout or with no columns there are no positions to filter by, so the live
        // column list itself is returned.
        if( layoutVO == null || columns.size() == 0 )
        {
            return columns;
        }
        // check for the correct data structure
        if( layoutVO.getListOfPositions().size() + 1 != columns.size() )
        {
            return columns;
        }

        List<Integer> visiblePositions = layoutVO.getVisibleListOfPositions();
        List<FormattedFieldVO> fields = new ArrayList<FormattedFieldVO>();

        // Positions beyond the page width minus the right margin are off the page. Example: width
        // 600 and margin 50 give 550, so positions 200, 400 and 560 keep columns 0 and 1.
        int visibleMax = layoutVO.getPageWidth() - layoutVO.getRightMargin();
        boolean gridEnd = false;
        for( int i = 0; i < visiblePositions.size(); i++ )
        {
            Integer pos = visiblePositions.get( i );
            if( pos <= visibleMax )
            {
                fields.add( columns.get( i ) );
            }
            else
            {
                gridEnd = true;
            }
        }
        // the last column is only added if all positions are visible
        if( !gridEnd )
        {
            // Column visiblePositions.size() is the one after the last position; in the example
            // above it is left out because 560 set gridEnd.
            fields.add( columns.get( visiblePositions.size() ) );
        }

        return fields;
    }

    /**
     * Set a List with FormattedFieldVO objects.
     * @param columns a List with FormattedFieldVO objects.
     */
    public void setColumns( List<FormattedFieldVO> columns )
    {
        if( columns == null )
        {
            throw new IllegalArgumentException( "Parameter 'columns' is null" );
        }
        this.columns = columns;
    }

    /**
     * Gets the layout for the column page of the report
     * 
     * @return the layoutVO
     */
    public LayoutVO getLayoutVO()
    {
        return layoutVO;
    }

    /**
     * Sets the layout for the column page of the report
     * 
     * @param layoutVO the layout of the report
     */
    public void setLayoutVO( LayoutVO layoutVO )
    {
        this.layoutVO = layoutVO;
    }

    /**
     * {@inheritDoc}
     */
    public ColumnVO copy()
    {
        ColumnVO cVO = new ColumnVO();
        // Lists are duplicated with AHBaseUtils.copy and the layout through its own copy, so the
        // result does not share these lists or the layout with this object.
        cVO.columns = AHBaseUtils.copy( this.columns );
        cVO.sortFields = AHBaseUtils.copy( this.sortFields );
        cVO.columnListEnabled = this.columnListEnabled;
        cVO.layoutVO = this.layoutVO == null ? null : this.layoutVO.copy();

        return cVO;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object other )
    {
        if( !(other instanceof ColumnVO) )
        {
            return false;
        }
        ColumnVO other_ = (ColumnVO)other;

        // isEqual handles a null layout on either side.
        return (this.sortFields.equals( other_.sortFields )) && (this.columns.equals( other_.columns )) && (isEqual(this.layoutVO, other_.layoutVO ));

    }

    /**
     * {@inheritDoc}
     */
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element column = doc.createElement( AdHocXmlTag.Column.name() );
        // Sort fields, columns and layout are written in that order; readXMLElement selects
        // children by tag name, so it does not depend on that order.
        column.setAttribute( "columnListEnabled", Boolean.toString(isColumnListEnabled()) );

        Iterator<SortVO> iter = this.sortFields.iterator();
        while( iter.hasNext() )
        {
            SortVO sortVO = iter.next();
            column.appendChild( sortVO.getXMLElement( doc, locale ) );
        }

        Iterator<FormattedFieldVO> iter2 = this.columns.iterator();
        while( iter2.hasNext() )
        {
            FormattedFieldVO formattedField = iter2.next();
            column.appendChild( formattedField.getXMLElement( doc, locale ) );
        }

        if( this.layoutVO != null )
        {
            column.appendChild( this.layoutVO.getXMLElement( doc, locale ) );
        }

        return column;
    }

    /**
     * {@inheritDoc}
     */
    public void readXMLElement( Element column )
    {
        // Clearing first keeps an earlier state from mixing with the new one; a missing attribute
        // yields false from Boolean.parseBoolean.
        clear();
        setColumnListEnabled( Boolean.parseBoolean( column.getAttribute("columnListEnabled")) );
        NodeList nodes = column.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ )
        {
            Node node = nodes.item( i );
            // Children with any other name, such as whitespace text nodes, are skipped; if several
            // Layout tags occur, the last one read wins.
            if( node.getNodeName().equals( AdHocXmlTag.Sort.name() ) )
            {
                SortVO sortVO = new SortVO();
                sortVO.readXMLElement( (Element)node );
                this.sortFields.add( sortVO );
            }
            else if( node.getNodeName().equals( AdHocXmlTag.FormattedField.name() ) )
            {
                FormattedFieldVO formattedFieldVO = new FormattedFieldVO();
                formattedFieldVO.readXMLElement( (Element)node );
                this.columns.add( formattedFieldVO );
            }
            else if( node.getNodeName().equals( AdHocXmlTag.Layout.name() ) )
            {
                this.layoutVO = new LayoutVO();
                layoutVO.readXMLElement( (Element)node );
            }
        }
    }

    /**
     * remove all Values
     */
    public void clear()
    {
        sortFields.clear();
        columns.clear();
        // The flag is kept; only the lists and the layout are reset.
        layoutVO = null;
    }

    /**
     * @return true if the table should show the column selection dialog
     */
    public boolean isColumnListEnabled()
    {
        return columnListEnabled;
    }

    /**
     * @param columnListEnabled true if the table should show the column selection dialog
     */
    public void setColumnListEnabled(boolean columnListEnabled)
    {
        this.columnListEnabled = columnListEnabled;
    }

    /**
     * {@inheritDoc}
     */
    public List<VO> getReferencedVOs()
    {
        List<VO> list = new ArrayList<VO>();
        // Columns come before sort fields; the layout is not included.
        list.addAll( this.columns );
        list.addAll( this.sortFields );
        return list;
    }

    /**
     * {@inheritDoc}
     */
    public List<VO> notifyRemoval( List<? extends VO> removedElements )
    {
        List<VO> removedSpecials = new ArrayList<VO>();
        List<Integer> indizes = new ArrayList<Integer>();
        // remove removed elements from the corresponding structures
        Iterator<? extends VO> it = removedElements.iterator();
        while( it.hasNext() )
        {
            VO next = it.next();
            // Only removed fields matter here; any other removed element is skipped.
            if( !(next instanceof FieldVO) )
            {
                continue;
            }
            FieldVO removedField = (FieldVO)next;
            for( int i = 0; i < this.columns.size(); i++ )
            {
                FormattedFieldVO column = this.columns.get( i );
                boolean specialColumn = true;
                // Every column built on the removed field is recorded for removal and returned to
                // the caller as a removed element.
                if( removedField.equals( column.getField() ) )
                {
                    indizes.add( i );
                    if(specialColumn)
                    {
                        removedSpecials.add( column );
                    }
                }
            }
            for( int i = 0; i < this.sortFields.size(); i++ )
            {

                SortVO sortField = this.sortFields.get( i );
                // Only the first sort entry on this field is removed, because the loop breaks
                // after it, so removing at index i does not disturb the iteration.
                if( removedField.equals( sortField.getField() ) )
                {
                    this.sortFields.remove( i );
                    break;
                }
            }
        }
        // remove removed columns from the layout and the list it self
        Collections.sort( indizes );
        if( this.layoutVO != null && indizes.size() > 0 )
        {
            List<Integer> markers = this.layoutVO.getMarkerWidth();
            for( int i = indizes.size() - 1; i >= 0; i-- )
            {
                // intValue makes List.remove take the int overload and remove by position rather
                // than by an equal Integer value.
                markers.remove( indizes.get( i ).intValue() );
            };
            // The remaining marker widths are rescaled to fit the space between the left and right
            // margins, with the layout's minimum width as a lower bound, then written back as the
            // layout's markers.
            this.layoutVO.scaleWidth( markers, this.layoutVO.getMinWidth(), this.layoutVO.getPageWidth() - this.layoutVO.getLeftMargin()
                - this.layoutVO.getRightMargin() );
            this.layoutVO.setMarkerAsWidth( markers );
        }
        for( int i = indizes.size() - 1; i >= 0; i-- )
        {
            int index = indizes.get( i );
            // Indices not below the current column count are skipped instead of failing.
            if( index < this.columns.size() )
            {
                this.columns.remove( index );
            }
        }
        return removedSpecials;
    }

    /**
     * {@inheritDoc}
     */
    public List<VO> getRemovedElements( VO oldState )
    {
        List<VO> removedElements = new ArrayList<VO>();
        // Anything that is not a ColumnVO, including null, yields an empty list.
        if( !(oldState instanceof ColumnVO) )
        {
            return removedElements;
        }
        List<FormattedFieldVO> oldCols = ((ColumnVO)oldState).getColumns();
        if( oldCols == null || oldCols.size() == 0 )
        {
            return removedElements;
        }
        // With no current columns, every old column counts as removed.
        if( this.columns == null || this.columns.size() == 0 )
        {
            removedElements.addAll( oldCols );
            return removedElements;
        }
        Iterator<FormattedFieldVO> oldColumns = oldCols.iterator();
        while( oldColumns.hasNext() )
        {
            FormattedFieldVO oldColumn = oldColumns.next();
            boolean isRemoved = true;
            Iterator<FormattedFieldVO> actColumns = this.columns.iterator();
            while( actColumns.hasNext() )
            {
                FormattedFieldVO actColumn = actColumns.next();
                // Columns are matched by their field only, and two columns with a null field count
                // as the same.
                boolean equal = oldColumn.getField() != null ? oldColumn.getField().equals( actColumn.getField() ) : actColumn.getField() == null;
                if( equal )
                {
                    isRemoved = false;
                    break;
                }
            }
            if( isRemoved )
            {
                removedElements.add( oldColumn );
            }
        }
        return removedElements;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty()
    {
        // Only the columns decide emptiness; sort fields and layout are ignored.
        return columns == null || columns.size() == 0;
    }
}
