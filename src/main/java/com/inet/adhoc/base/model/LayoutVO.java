package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The LayoutVO describes the column layout of a page: page width, margins, gaps, minimum width and the positions of the
 * column markers.
 */
public class LayoutVO extends VO
{
    /**
     * Factor for the upper bound in scaleWidth: a column may be at most this many times its
     * minimum width plus the gaps. Columns that did not fit are raised to at least that much.
     */
    public static final int MIN_PROPORTION = 5;

    private int pageWidth;

    private int leftMargin;

    private int rightMargin;

    private int leftGap;

    private int rightGap;

    private int minWidth;

    /**
     * Absolute marker positions that already include leftMargin; n markers split the page into n +
     * 1 columns. Expected in ascending order, which getVisibleListOfPositions and
     * isCompletelyVisible rely on.
     */
    private List<Integer> listOfPositions = new ArrayList<Integer>();

    /**
     * Written to XML and copied, but not compared in equals.
     */
    private boolean active = true;

    /**
     * Create LayoutVO with the following properties; <br>
     * - pageWidth: 11907 <br>
     * - leftMargin: 75 <br>
     * - rightMargin: 75 <br>
     * - leftGap: 75 <br>
     * - rightGap: 75 <br>
     * - minWidth: 75 <br>
     */
    public LayoutVO()
    {
        this( 11907, 75, 75, 75, 75, 75 );
    }

    /**
     * Create LayoutVO with the given properties.
     */
    public LayoutVO( int pageWidth, int marginLeft, int marginRight, int gapLeft, int gapRight, int minWidth )
    {
        this.pageWidth = pageWidth;
        this.leftMargin = marginLeft;
        this.rightMargin = marginRight;
        this.leftGap = gapLeft;
        this.rightGap = gapRight;
        this.minWidth = minWidth;
    }

    /**
     * @return the pageWidth of this LayoutVO
     */
    public int getPageWidth()
    {
        return pageWidth;
    }

    /**
     * @return the leftMargin of this LayoutVO
     */
    public int getLeftMargin()
    {
        return leftMargin;
    }

    /**
     * @return the rightMargin of this LayoutVO
     */
    public int getRightMargin()
    {
        return rightMargin;
    }

    /**
     * @return the leftGap of this LayoutVO
     */
    public int getLeftGap()
    {
        return leftGap;
    }

    /**
     * @return the rightGap of this LayoutVO
     */
    public int getRightGap()
    {
        return rightGap;
    }

    /**
     * @return the minWidth of this LayoutVO
     */
    public int getMinWidth()
    {
        return minWidth;
    }

    /**
     * @return the listOfPositions of this LayoutVO
     */
    public List<Integer> getListOfPositions()
    {
        // Returns the internal list, so changes to it change this layout.
        return listOfPositions;
    }

    /**
     * @return only those valid <code>listOfPositions</code> of this LayoutVO
     */
    public List<Integer> getVisibleListOfPositions()
    {
        // The last usable marker leaves minWidth plus twice leftGap before the right margin. With
        // the defaults: 11907 - 75 - 150 - 75 = 11607.
        int posMax = pageWidth - rightMargin - 2 * leftGap - minWidth;
        List<Integer> result = new ArrayList<Integer>( listOfPositions.size() );
        for( Integer position : listOfPositions )
        {
            if( position.intValue() <= posMax )
            {
                result.add( position );
            }
            else
            {
                // Stops at the first marker past the limit, so the result is a prefix of the list;
                // this assumes ascending positions.
                break;
            }
        }
        return result;
    }

    /**
     * @param listOfPositions set a new listOfPositions for this LayoutVO
     */
    public void setListOfPositions( List<Integer> listOfPositions )
    {
        // Refills the same list instance, so a list from getListOfPositions stays current. A null
        // argument leaves it empty.
        this.listOfPositions.clear();
        if( listOfPositions != null )
        {
            this.listOfPositions.addAll( listOfPositions );
        }
    }

    /**
     * Returns a copy of this LayoutVO
     *
     * @return a copy of LayoutVO
     */
    @Override
    public LayoutVO copy()
    {
        LayoutVO tmp = new LayoutVO();
        tmp.pageWidth = this.pageWidth;
        tmp.leftMargin = this.leftMargin;
        tmp.rightMargin = this.rightMargin;
        tmp.leftGap = this.leftGap;
        tmp.rightGap = this.rightGap;
        tmp.minWidth = this.minWidth;
        tmp.active = this.active;
        // The marker list is cloned so edits to the copy do not reach this layout. The cast holds
        // because every assignment to the field creates an ArrayList.
        tmp.listOfPositions = ( List<Integer> )( ( ArrayList<Integer> )this.listOfPositions ).clone();
        return tmp;
    }

    /**
     * @param document holds the Element
     * @param locale is used for conversion of data fields
     * @return the XML Element
     */
    @Override
    public Element getXMLElement( Document document, Locale locale )
    {
        Element layoutElement = document.createElement( AdHocXmlTag.Layout.name() );
        AdHocXmlAttribute.setAttribute( layoutElement, AdHocXmlAttribute.pageWidth, String.valueOf( pageWidth ) );
        AdHocXmlAttribute.setAttribute( layoutElement, AdHocXmlAttribute.marginLeft, String.valueOf( leftMargin ) );
        AdHocXmlAttribute.setAttribute( layoutElement, AdHocXmlAttribute.marginRight,
                                        String.valueOf( rightMargin ) );
        AdHocXmlAttribute.setAttribute( layoutElement, AdHocXmlAttribute.gapLeft, String.valueOf( leftGap ) );
        AdHocXmlAttribute.setAttribute( layoutElement, AdHocXmlAttribute.gapRight, String.valueOf( rightGap ) );
        AdHocXmlAttribute.setAttribute( layoutElement, AdHocXmlAttribute.minWidth, String.valueOf( minWidth ) );
        AdHocXmlAttribute.setAttribute( layoutElement, AdHocXmlAttribute.active, String.valueOf( active ) );
        // Markers are written as one value attribute joined by ';'; for example, 2075 and 5075
        // become "2075;5075". With no markers the attribute is omitted.
        if( !listOfPositions.isEmpty() )
        {
            StringBuilder list = new StringBuilder();
            for( int i = 0; i < listOfPositions.size(); i++ )
            {
                if( i != 0 )
                {
                    list.append( ";" );
                }
                list.append( listOfPositions.get( i ) );
            }
            AdHocXmlAttribute.setAttribute( layoutElement, AdHocXmlAttribute.value, list.toString() );
        }

        return layoutElement;
    }

    /**
     * Reads the XML Element
     *
     * @param layoutElement the root Element of the Layout from ah file
     */
    @Override
    public void readXMLElement( Element layoutElement )
    {
        // Attributes are read in order, so a non-numeric one throws NumberFormatException after
        // the earlier fields were already changed.
        pageWidth = Integer.parseInt( AdHocXmlAttribute.getAttribute( layoutElement, AdHocXmlAttribute.pageWidth ) );
        leftMargin = Integer.parseInt( AdHocXmlAttribute.getAttribute( layoutElement, AdHocXmlAttribute.marginLeft ) );
        rightMargin =
            Integer.parseInt( AdHocXmlAttribute.getAttribute( layoutElement, AdHocXmlAttribute.marginRight ) );
        leftGap = Integer.parseInt( AdHocXmlAttribute.getAttribute( layoutElement, AdHocXmlAttribute.gapLeft ) );
        rightGap = Integer.parseInt( AdHocXmlAttribute.getAttribute( layoutElement, AdHocXmlAttribute.gapRight ) );
        minWidth = Integer.parseInt( AdHocXmlAttribute.getAttribute( layoutElement, AdHocXmlAttribute.minWidth ) );
        active = Boolean.parseBoolean( AdHocXmlAttribute.getAttribute( layoutElement, AdHocXmlAttribute.active ) );
        String list = AdHocXmlAttribute.getAttribute( layoutElement, AdHocXmlAttribute.value );
        // An empty value keeps the current markers. Otherwise a new list replaces them, so lists
        // from getListOfPositions no longer follow this layout.
        if( list.length() > 0 )
        {
            listOfPositions = new ArrayList<Integer>();
            for( String el : list.split( ";" ) )
            {
                listOfPositions.add( Integer.valueOf( el ) );
            }
        }
    }

    /**
     * Determines whether the given object is a LayoutVO with the same dimensions and marker positions.
     *
     * @param obj the target object to compare with the this layoutVO
     * @return true if the objects are equal
     */
    @Override
    public boolean equals( Object obj )
    {
        // The active flag is not compared, and markers must match in the same order.
        if( !( obj instanceof LayoutVO ) )
        {
            return false;
        }
        LayoutVO other = ( LayoutVO )obj;
        if( pageWidth != other.pageWidth || leftMargin != other.leftMargin || rightMargin != other.rightMargin
            || leftGap != other.leftGap || rightGap != other.rightGap || minWidth != other.minWidth )
        {
            return false;
        }
        if( listOfPositions.size() != other.listOfPositions.size() )
        {
            return false;
        }
        for( int i = 0; i < listOfPositions.size(); i++ )
        {
            if( !listOfPositions.get( i ).equals( other.listOfPositions.get( i ) ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes over the page dimensions of the given layout and rescales the column widths to fit them.
     *
     * @param newPageLayout the layout whose dimensions are taken over
     */
    public void changeLayout( LayoutVO newPageLayout )
    {
        // the number of columns is the number of markers plus one
        int numberOfColumns = this.listOfPositions.size() + 1;
        // Nothing changes when every dimension is equal, and the early return also skips the
        // assignments at the end.
        if( this.pageWidth != newPageLayout.pageWidth || this.leftMargin != newPageLayout.leftMargin
            || this.rightMargin != newPageLayout.rightMargin || this.minWidth != newPageLayout.minWidth
            || this.leftGap != newPageLayout.leftGap || this.rightGap != newPageLayout.rightGap )
        {
            if( numberOfColumns >= 1 )
            {
                // there are some fields, we have to correct the currentListOfWidth with their properties
                int pageLocalWidth = newPageLayout.pageWidth - newPageLayout.leftMargin - newPageLayout.rightMargin;
                // Widths are taken from the markers and the old margins, before any field is
                // overwritten.
                List<Integer> currentListOfWidth = this.getMarkerWidth();
                // The new layout does the scaling, so its gaps set the bounds; the available width
                // is its page width minus its two margins.
                currentListOfWidth = newPageLayout.scaleWidth( currentListOfWidth,
                                                               newPageLayout.minWidth,
                                                               pageLocalWidth );
                // Must come before setMarkerAsWidth, which offsets every marker by leftMargin.
                this.leftMargin = newPageLayout.leftMargin;
                this.setMarkerAsWidth( currentListOfWidth );
            }
        }
        else
        {
            return;
        }
        this.pageWidth = newPageLayout.pageWidth;
        this.leftMargin = newPageLayout.leftMargin;
        this.rightMargin = newPageLayout.rightMargin;
        this.minWidth = newPageLayout.minWidth;
        this.leftGap = newPageLayout.leftGap;
        this.rightGap = newPageLayout.rightGap;
    }

    /**
     * Scales the column widths to the page width, using the same minimum width for every column.
     *
     * @param widthList contains the width of the column
     * @param minWidth the minimum width of each column
     * @param pageWidth the available width
     * @return the width list which can be used for the pageWidth
     */
    public List<Integer> scaleWidth( List<Integer> widthList, int minWidth, int pageWidth )
    {
        // One entry of minWidth per column, so every column gets the same bounds.
        List<Integer> minWidthList = new ArrayList<Integer>( widthList.size() );
        for( int index = 0; index < widthList.size(); index++ )
        {
            minWidthList.add( new Integer( minWidth ) );
        }
        return scaleWidth( widthList, minWidthList, pageWidth );
    }

    /**
     * Scales the column widths to the page width. Columns smaller than their minimum width are enlarged to it.
     *
     * @param widthList contains the width of the column
     * @param minWidthList contains the minWidth of the column
     * @param pageWidth the available width
     * @return the width list which can be used for the pageWidth
     */
    public List<Integer> scaleWidth( List<Integer> widthList, List<Integer> minWidthList, int pageWidth )
    {
        // Works in place: the entries of widthList are overwritten and the same list is returned.
        // Each column is bounded below by its minimum plus this layout's leftGap and rightGap, and
        // above by MIN_PROPORTION times its minimum plus those gaps. With a minimum of 75 and gaps
        // of 75, that is 225 to 525.
        int maxWidthList = 0;
        int fixedWidth = 0;
        int restCalcWidth = 0;
        int i = 0;
        // Counts the leading columns whose widths, clamped to their bounds, still fit into
        // pageWidth. The loop stops at the first column that does not fit, leaving i at that
        // column, and maxWidthList holds the unclamped sum of the columns before it.
        for( ; i < widthList.size(); i++ )
        {
            int left = widthList.get( i );
            int max = minWidthList.get( i ) * MIN_PROPORTION + leftGap + rightGap;
            int min = minWidthList.get( i ) + leftGap + rightGap;
            if( left > max )
            {
                left = max;
                restCalcWidth += widthList.get( i );
            }
            else if( left < min )
            {
                // a too small field is our highest prio
                left = min;
            }
            if( fixedWidth + left > pageWidth )
            {
                break;
            }
            fixedWidth += left;
            maxWidthList += widthList.get( i );
        }

        // Ratio of available width to the current width of the fitting columns. At 1.0 or more the
        // columns grow; below 1.0 they shrink.
        double offset = pageWidth / ( double )maxWidthList;
        int resizeWidth = pageWidth;

        if( offset >= 1.0 )
        {
            // all fields have to be in range of {1,...MIN_PROPORTION}*minWidth
            List<Integer> newWidthList = new ArrayList<Integer>( widthList );
            // Example: widths 1000 and 3000 on pageWidth 8000 give offset 2.0. No scaled column
            // falls below 225, so the two are scaled to 2000 and 6000.
            for( int m = 0; m < i; m++ )
            {
                int currentWidth = newWidthList.get( m );
                // only resize a column when its scaled width is too small
                int min = minWidthList.get( m ) + leftGap + rightGap;
                if( currentWidth * offset < min )
                {
                    widthList.set( m, new Integer( min ) );
                    // A null entry marks a column fixed at its minimum, so the scaling pass below
                    // skips it.
                    newWidthList.set( m, null );
                    // With the next two lines this takes the column's original width out of
                    // maxWidthList and its minimum out of resizeWidth, leaving only the columns
                    // still to be scaled.
                    maxWidthList += min - currentWidth;
                    resizeWidth -= min;
                    maxWidthList -= min;
                }
            }

            if( maxWidthList == pageWidth )
            {
                return widthList;
            }
            // The unfixed columns share what is left after the fixed minimums.
            offset = resizeWidth / ( double )maxWidthList;
            for( int m = 0; m < i; m++ )
            {
                Integer current = newWidthList.get( m );
                if( current != null )
                {
                    widthList.set( m, new Integer( ( int )Math.round( current.intValue() * offset ) ) );
                }
            }
        }
        else
        {
            // page too small: scale the fields down
            int shrinkedWidth = 0;
            // Columns below their minimum are raised to it, and columns within their bounds keep
            // their width. Columns above the upper bound are set to it when scaling would take
            // them there; otherwise they go into shrinkedWidth. resizeWidth keeps only the width
            // not taken by fixed columns.
            for( int m = 0; m < i; m++ )
            {
                int currentWidth = widthList.get( m );
                int max = minWidthList.get( m ) * MIN_PROPORTION + leftGap + rightGap;
                int min = minWidthList.get( m ) + leftGap + rightGap;
                if( currentWidth < min )
                {
                    currentWidth = min;
                    resizeWidth -= currentWidth;
                }
                else if( currentWidth > max )
                {
                    double shrinkSize = currentWidth * offset;
                    if( shrinkSize <= max )
                    {
                        currentWidth = max;
                        resizeWidth -= currentWidth;
                    }
                    else
                    {
                        shrinkedWidth += currentWidth;
                    }
                }
                else
                {
                    resizeWidth -= currentWidth;
                }
                widthList.set( m, new Integer( currentWidth ) );
            }

            // resize fields with proper size
            offset = resizeWidth / ( double )shrinkedWidth;
            // Only columns still above the upper bound are in shrinkedWidth, so this test picks
            // exactly those. Example: widths 300 and 6000 on pageWidth 4000, with bounds 225 to
            // 525, keep 300 and scale 6000 by 3700 / 6000, giving 3700.
            for( int m = 0; m < i; m++ )
            {
                int currentWidth = widthList.get( m );
                if( currentWidth > minWidthList.get( m ) * MIN_PROPORTION + leftGap + rightGap )
                {
                    widthList.set( m, new Integer( ( int )Math.round( currentWidth * offset ) ) );
                }
            }
        }

        // set the rest fields accord with the offset
        for( int m = i; m < widthList.size(); m++ )
        {
            // Columns that did not fit in the first pass are scaled with whichever offset was
            // computed last.
            int f = ( int )Math.round( widthList.get( m ).intValue() * offset );
            // ensure each remaining field is at least MIN_PROPORTION times its minWidth plus the gaps
            int min = minWidthList.get( m ) * MIN_PROPORTION + leftGap + rightGap;
            if( f < min )
            {
                f = min;
            }
            widthList.set( m, new Integer( f ) );
        }
        return widthList;
    }

    /**
     * Determines the layout as a list of width
     */
    public java.util.List<Integer> getMarkerWidth()
    {
        // Example: leftMargin 75, rightMargin 75, pageWidth 11907 and markers 2075 and 5075 give
        // widths 2000, 3000 and 6757. These sum to the page width minus both margins.
        java.util.List<Integer> width = new ArrayList<Integer>( this.listOfPositions.size() + 1 );
        int start = this.leftMargin;
        for( int index = 0; index < this.listOfPositions.size(); index++ )
        {
            int pos = this.listOfPositions.get( index );
            width.add( new Integer( pos - start ) );
            start = pos;
        }
        width.add( new Integer( this.pageWidth - this.rightMargin - start ) );
        return width;
    }

    /**
     * Set the marker positions from a list of column widths
     *
     * @param columnWidth the list of column widths
     */
    public void setMarkerAsWidth( java.util.List<Integer> columnWidth )
    {
        this.listOfPositions.clear();
        // Fewer than two widths give no marker. The last width is never used, since that column
        // runs to the right margin.
        if( columnWidth == null || columnWidth.size() < 2 )
        {
            return;
        }
        int pos = 0;
        for( int index = 0; index < columnWidth.size() - 1; index++ )
        {
            pos += columnWidth.get( index );
            // Inverse of getMarkerWidth: widths 2000, 3000 and 6757 with leftMargin 75 give
            // markers 2075 and 5075.
            this.listOfPositions.add( new Integer( pos + this.leftMargin ) );
        }
    }

    /**
     * Checks whether the last marker position leaves room for a field on the page.
     *
     * @return if the all fields are lying in the page.
     */
    public boolean isCompletelyVisible()
    {
        if( listOfPositions.size() == 0 )
        {
            return true;
        }

        // Same limit as getVisibleListOfPositions. Only the last marker is checked, which assumes
        // ascending positions.
        int offset = pageWidth - rightMargin - minWidth - 2 * leftGap;
        return listOfPositions.get( listOfPositions.size() - 1 ).intValue() <= offset;
    }

    /**
     * @return the active state of this layout
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Sets the active state of this layout
     *
     * @param active the new active state
     */
    public void setActive( boolean active )
    {
        this.active = active;
    }

    /**
     * @return if this LayoutVO is emtpy
     */
    @Override
    public boolean isEmpty()
    {
        return false;
    }

}
