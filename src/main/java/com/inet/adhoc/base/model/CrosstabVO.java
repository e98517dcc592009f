package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class contains the data for the Crosstabs section in AdHoc.
 * It consists of the column groups, the row groups, the sums and the crosstab properties.
 */
public class CrosstabVO extends VO implements IEmptyCheck, IDiffConsumer
{

    private List<GroupVO> columns = new ArrayList<GroupVO>();

    private List<GroupVO> rows = new ArrayList<GroupVO>();

    private List<SumVO> sums = new ArrayList<SumVO>();

    private HashMap<Integer, CrosstabProperties> crosstabProperties = new HashMap<Integer, CrosstabProperties>();

    /**
     * Creates a new crosstab element.
     */
    public CrosstabVO()
    {
        setCrosstabProperties( CrosstabProperties.SUPPRESS_IF_EMPTY, new CrosstabProperties() );
        setCrosstabProperties( CrosstabProperties.SUPPRESS_TOTALS, new CrosstabProperties() );
        setCrosstabProperties( CrosstabProperties.TOTALS_IN_HEADER, new CrosstabProperties() );
    }

    /**
     * Get a List with GroupVO objects that represent the columns section of the crosstab.
     * @return a List with GroupVO objects.
     */
    public List<GroupVO> getColumns()
    {
        return columns;
    }

    /**
     * Set a List with GroupVO objects that represent the columns section of the crosstab.
     * @param columns the List with GroupVO objects.
     */
    public void setColumns( List<GroupVO> columns )
    {
        if( columns == null )
        {
            throw new IllegalArgumentException( "Parameter 'columns' is null" );
        }
        this.columns = columns;
    }

    /**
     * Get a List with GroupVO objects that represent the rows section of the crosstab.
     * @return a List with GroupVO objects.
     */
    public List<GroupVO> getRows()
    {
        return rows;
    }

    /**
     * Set a List with GroupVO objects that represent the rows section of the crosstab.
     * @param rows the List with GroupVO objects.
     */
    public void setRows( List<GroupVO> rows )
    {
        if( rows == null )
        {
            throw new IllegalArgumentException( "Parameter 'rows' is null" );
        }
        this.rows = rows;
    }

    /**
     * Get a List with SumVO objects.
     * @return a List with SumVO objects.
     * @see SumVO
     */
    public List<SumVO> getSums()
    {
        return sums;
    }

    /**
     * Set a List with SumVO objects.
     * @param sums a List with SumVO objects.
     */
    public void setSums( List<SumVO> sums )
    {
        if( sums == null )
        {
            throw new IllegalArgumentException( "Parameter 'sums' is null" );
        }
        this.sums = sums;
    }

    /**
     * Returns the CrosstabProperty element which represents the given index.
     *
     * @param propertyIndex the index. One of {@link CrosstabProperties#SUPPRESS_IF_EMPTY}, {@link CrosstabProperties#SUPPRESS_TOTALS}, {@link CrosstabProperties#TOTALS_IN_HEADER}.
     * @return The CrosstabProperty for the given key, might be null
     */
    public CrosstabProperties getCrosstabProperties( Integer propertyIndex )
    {
        return crosstabProperties.get( propertyIndex );
    }

    /**
     * Sets the CrosstabProperty element which represents the given index.
     *
     * @param propertyIndex the index. One of {@link CrosstabProperties#SUPPRESS_IF_EMPTY}, {@link CrosstabProperties#SUPPRESS_TOTALS}, {@link CrosstabProperties#TOTALS_IN_HEADER}.
     * @param property the CrosstabProperty for the given key, might be null
     * @throws IllegalArgumentException if the key is no index
     */
    public void setCrosstabProperties( Integer propertyIndex, CrosstabProperties property )
    {
        if( (CrosstabProperties.SUPPRESS_IF_EMPTY.equals( propertyIndex ) || CrosstabProperties.SUPPRESS_TOTALS.equals( propertyIndex ) || CrosstabProperties.TOTALS_IN_HEADER.equals( propertyIndex )) == false )
        {
            throw new IllegalArgumentException( "Illegal argument 'key' " + propertyIndex );
        }
        crosstabProperties.put( propertyIndex, property != null ? property : new CrosstabProperties() );
    }

    /**
     * {@inheritDoc}
     */
    public CrosstabVO copy()
    {
        CrosstabVO copy = new CrosstabVO();
        copy.columns = AHBaseUtils.copy( this.columns );
        copy.rows = AHBaseUtils.copy( this.rows );
        copy.sums = AHBaseUtils.copy( this.sums );
        for( Map.Entry<Integer, CrosstabProperties> entry : crosstabProperties.entrySet() )
        {
            copy.setCrosstabProperties( entry.getKey(), entry.getValue().copy() );
        }
        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object other )
    {
        if( !(other instanceof CrosstabVO) )
        {
            return false;
        }
        CrosstabVO other_ = (CrosstabVO)other;
        return this.columns.equals( other_.columns ) && this.rows.equals( other_.rows ) && this.sums.equals( other_.sums ) && this.crosstabProperties.equals( other_.crosstabProperties );
    }

    /**
     * {@inheritDoc}
     */
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element crossTab = doc.createElement( AdHocXmlTag.CrossTab.name() );

        Element columns = doc.createElement( AdHocXmlTag.Columns.name() );
        Element rows = doc.createElement( AdHocXmlTag.Rows.name() );
        Element sums = doc.createElement( AdHocXmlTag.Sums.name() );

        for( int i = 0; i < this.columns.size(); i++ )
        {
            GroupVO group = this.columns.get( i );
            columns.appendChild( group.getXMLElement( doc, locale ) );
        }
        crossTab.appendChild( columns );

        for( int i = 0; i < this.rows.size(); i++ )
        {
            GroupVO group = this.rows.get( i );
            rows.appendChild( group.getXMLElement( doc, locale ) );
        }
        crossTab.appendChild( rows );

        for( int i = 0; i < this.sums.size(); i++ )
        {
            SumVO sum = this.sums.get( i );
            sums.appendChild( sum.getXMLElement( doc, locale ) );
        }
        crossTab.appendChild( sums );

        crossTab.appendChild( createPropertyElement( doc, AdHocXmlTag.SuppressIfEmpty.name(), getCrosstabProperties( CrosstabProperties.SUPPRESS_IF_EMPTY ) ) );
        crossTab.appendChild( createPropertyElement( doc, AdHocXmlTag.SuppressTotals.name(), getCrosstabProperties( CrosstabProperties.SUPPRESS_TOTALS ) ) );
        crossTab.appendChild( createPropertyElement( doc, AdHocXmlTag.TotalsInHeader.name(), getCrosstabProperties( CrosstabProperties.TOTALS_IN_HEADER ) ) );

        return crossTab;
    }

    private Element createPropertyElement( Document doc, String elemName, CrosstabProperties prop )
    {
        Element elem = doc.createElement( elemName );
        elem.setAttribute( AdHocXmlAttribute.column.name(), "" + prop.isColumnProperty() );
        elem.setAttribute( AdHocXmlAttribute.row.name(), "" + prop.isRowProperty() );
        return elem;
    }

    /**
     * {@inheritDoc}
     */
    public void readXMLElement( Element xmlElement )
    {
        NodeList crossTabElems = xmlElement.getChildNodes();
        for( int i = 0; i < crossTabElems.getLength(); i++ )
        {
            Element crossTabElem = (Element)crossTabElems.item( i );
            if( crossTabElem.getNodeName().equals( AdHocXmlTag.Columns.name() ) )
            {
                NodeList nodes = crossTabElem.getChildNodes();
                for( int j = 0; j < nodes.getLength(); j++ )
                {
                    Node node = nodes.item( j );
                    GroupVO group = new GroupVO();
                    group.readXMLElement( (Element)node );
                    this.columns.add( group );
                }
            }
            else
            {
                if( crossTabElem.getNodeName().equals( AdHocXmlTag.Rows.name() ) )
                {
                    NodeList nodes = crossTabElem.getChildNodes();
                    for( int j = 0; j < nodes.getLength(); j++ )
                    {
                        Node node = nodes.item( j );
                        GroupVO group = new GroupVO();
                        group.readXMLElement( (Element)node );
                        this.rows.add( group );
                    }
                }
                else
                {
                    if( crossTabElem.getNodeName().equals( AdHocXmlTag.Sums.name() ) )
                    {
                        NodeList nodes = crossTabElem.getChildNodes();
                        for( int j = 0; j < nodes.getLength(); j++ )
                        {
                            Node node = nodes.item( j );
                            SumVO sum = new SumVO();
                            sum.readXMLElement( (Element)node );
                            this.sums.add( sum );
                        }
                    }
                    else
                        if( crossTabElem.getNodeName().equals( AdHocXmlTag.SuppressIfEmpty.name() ) )
                        {
                            readCrosstabProperty( CrosstabProperties.SUPPRESS_IF_EMPTY, crossTabElem );
                        }
                        else
                            if( crossTabElem.getNodeName().equals( AdHocXmlTag.SuppressTotals.name() ) )
                            {
                                readCrosstabProperty( CrosstabProperties.SUPPRESS_TOTALS, crossTabElem );
                            }
                            else
                                if( crossTabElem.getNodeName().equals( AdHocXmlTag.TotalsInHeader.name() ) )
                                {
                                    readCrosstabProperty( CrosstabProperties.TOTALS_IN_HEADER, crossTabElem );
                                }
                }
            }
        }
    }

    private void readCrosstabProperty( Integer propertyIndex, Element xmlElement )
    {
        String column = xmlElement.getAttribute( AdHocXmlAttribute.column.name() );
        String row = xmlElement.getAttribute( AdHocXmlAttribute.row.name() );
        setCrosstabProperties( propertyIndex, new CrosstabProperties( Boolean.parseBoolean( column ), Boolean.parseBoolean( row ) ) );
    }

    /**
     * Checks if this crosstab bean holds useful values or if it is empty.
     *
     * @return true, if this crosstab vo has at least one sum, @see #sums
     */
    public boolean isValid()
    {
        return sums.size() != 0;
    }

    /**
     * {@inheritDoc}
     */
    public List<VO> getReferencedVOs()
    {
        List<VO> list = new ArrayList<VO>();
        list.addAll( this.columns );
        list.addAll( this.rows );
        list.addAll( this.sums );
        return list;
    }

    /**
     * {@inheritDoc}
     */
    public List<VO> notifyRemoval( List<? extends VO> removedElements )
    {
        if( removedElements == null || removedElements.size() == 0 )
        {
            return null;
        }
        //  remove special elements
        if( this.sums != null && sums.size() > 0 )
        {
            for( int i = this.sums.size() - 1; i >= 0; i-- )
            {
                SumVO sum = this.sums.get( i );
                List<VO> removed = sum.notifyRemoval( removedElements );
                if( removed != null )
                {
                    this.sums.remove( i );
                }
            }
        }
        // remove the removed elements from the corresponding structures
        if( this.rows != null && this.rows.size() > 0 )
        {
            for( int i = this.rows.size() - 1; i >= 0; i-- )
            {
                GroupVO row = this.rows.get( i );
                List<VO> removed = row.notifyRemoval( removedElements );
                if( removed != null )
                {
                    this.rows.remove( i );
                }
            }
        }
        if( this.columns != null && columns.size() > 0 )
        {
            for( int i = this.columns.size() - 1; i >= 0; i-- )
            {
                GroupVO column = this.columns.get( i );
                List<VO> removed = column.notifyRemoval( removedElements );
                if( removed != null )
                {
                    this.columns.remove( i );
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty()
    {
        if( sums == null || sums.size() == 0 )
        {
            return true;
        }
        return false;
    }

}
