package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class contains the data for the Chart section in AdHoc: the chart type, the values to show (sums) and the
 * groups for the categories and the series.
 * <p>
 * XML: <code>&lt;Chart chartType=".." horizontal=".." datasetState=".."&gt;[&lt;Category&gt;Group&lt;/Category&gt;][&lt;Series&gt;Group&lt;/Series&gt;]Sum*&lt;/Chart&gt;</code>
 */
public class ChartVO extends VO
{
    /**
     * The chart styles. Horizontal variants use the same constants with the horizontal flag.
     */
    public static enum ChartType
    {
        Bar_2D, Bar_2D_Stacked, Bar_2D_Percent, Bar_3D, Bar_3D_Stacked, Bar_3D_Percent,
        Line, Line_Stacked, Line_Percent, Line_Marker, Line_Marker_Stacked, Line_Marker_Percent,
        Area_2D_Stacked, Area_2D_Percent, Area_3D_Stacked, Area_3D_Percent,
        Pie_2D, Pie_3D, Ring_2D, Ring_3D;
    }

    /**
     * What the data of the chart is built from.
     */
    public static enum DatasetState
    {
        State_For_All_Records, State_For_Each_Record, State_For_One_Group, State_For_Two_Groups;

        /**
         * @return the message key of the state
         */
        public String getI18nKey()
        {
            return "DatasetState." + name();
        }
    }

    /**
     * The dataset state of a new chart.
     */
    public static final DatasetState DEFAULT_DATASET_STATE = DatasetState.State_For_One_Group;

    private GroupVO category;

    private GroupVO series;

    private List<SumVO> sums = new ArrayList<SumVO>();

    private ChartType chartType = ChartType.Bar_2D;

    private boolean horizontal;

    private DatasetState datasetState = DEFAULT_DATASET_STATE;

    /**
     * @return the group of the categories, or null
     */
    public GroupVO getCategory()
    {
        return category;
    }

    /**
     * @param category the group of the categories, or null
     */
    public void setCategory( GroupVO category )
    {
        this.category = category;
    }

    /**
     * @return the group of the series, or null
     */
    public GroupVO getSeries()
    {
        return series;
    }

    /**
     * @param series the group of the series, or null
     */
    public void setSeries( GroupVO series )
    {
        this.series = series;
    }

    /**
     * @return the live list of the values to show
     */
    public List<SumVO> getSums()
    {
        return sums;
    }

    /**
     * @return the chart type
     */
    public ChartType getChartType()
    {
        return chartType;
    }

    /**
     * @param chartType the chart type
     */
    public void setChartType( ChartType chartType )
    {
        this.chartType = chartType;
    }

    /**
     * @return true if the chart is drawn horizontally
     */
    public boolean isHorizontal()
    {
        return horizontal;
    }

    /**
     * @param horizontal true if the chart is drawn horizontally
     */
    public void setHorizontal( boolean horizontal )
    {
        this.horizontal = horizontal;
    }

    /**
     * @return what the data of the chart is built from
     */
    public DatasetState getDatasetState()
    {
        return datasetState;
    }

    /**
     * @param datasetState what the data of the chart is built from
     */
    public void setDatasetState( DatasetState datasetState )
    {
        this.datasetState = datasetState;
    }

    @Override
    public ChartVO copy()
    {
        ChartVO copy = new ChartVO();
        copy.category = category == null ? null : category.copy();
        copy.series = series == null ? null : series.copy();
        copy.sums = AHBaseUtils.copy( sums );
        copy.chartType = chartType;
        copy.horizontal = horizontal;
        copy.datasetState = datasetState;
        return copy;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof ChartVO ) )
        {
            return false;
        }
        ChartVO other = (ChartVO)obj;
        return isEqual( category, other.category ) && isEqual( series, other.series ) && sums.equals( other.sums )
            && chartType == other.chartType && horizontal == other.horizontal && datasetState == other.datasetState;
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element chart = doc.createElement( AdHocXmlTag.Chart.name() );
        AdHocXmlAttribute.setAttribute( chart, AdHocXmlAttribute.chartType, chartType.name() );
        AdHocXmlAttribute.setAttribute( chart, AdHocXmlAttribute.horizontal, Boolean.toString( horizontal ) );
        AdHocXmlAttribute.setAttribute( chart, AdHocXmlAttribute.datasetState, datasetState.name() );
        appendGroup( doc, locale, chart, AdHocXmlTag.Category, category );
        appendGroup( doc, locale, chart, AdHocXmlTag.Series, series );
        for( SumVO sum : sums )
        {
            chart.appendChild( sum.getXMLElement( doc, locale ) );
        }
        return chart;
    }

    private static void appendGroup( Document doc, Locale locale, Element chart, AdHocXmlTag tag, GroupVO group )
    {
        if( group != null )
        {
            Element element = doc.createElement( tag.name() );
            element.appendChild( group.getXMLElement( doc, locale ) );
            chart.appendChild( element );
        }
    }

    @Override
    public void readXMLElement( Element element )
    {
        chartType = ChartType.valueOf( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.chartType ) );
        horizontal = Boolean.parseBoolean( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.horizontal ) );
        datasetState = DatasetState.valueOf( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.datasetState ) );
        sums.clear();
        NodeList children = element.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ )
        {
            Node child = children.item( i );
            String name = child.getNodeName();
            if( name.equals( AdHocXmlTag.Category.name() ) )
            {
                category = (GroupVO)ModelFactory.readVO( (Element)child.getFirstChild() );
            }
            else if( name.equals( AdHocXmlTag.Series.name() ) )
            {
                series = (GroupVO)ModelFactory.readVO( (Element)child.getFirstChild() );
            }
            else if( name.equals( AdHocXmlTag.Sum.name() ) )
            {
                sums.add( (SumVO)ModelFactory.readVO( (Element)child ) );
            }
        }
    }

    /**
     * @return true if the chart has no value to show
     */
    @Override
    public boolean isEmpty()
    {
        return sums.isEmpty();
    }
}
