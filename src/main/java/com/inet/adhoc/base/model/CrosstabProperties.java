package com.inet.adhoc.base.model;

/**
 * Holds CrosstabProperties
 */
public class CrosstabProperties extends VO
{

    /** SUPPRESS_IF_EMPTY element of the CrosstabProperties */
    public static final Integer SUPPRESS_IF_EMPTY = 0;

    /** SUPPRESS_TOTALS element of the CrosstabProperties */
    public static final Integer SUPPRESS_TOTALS = 1;

    /** TOTALS_IN_HEADER element of the CrosstabProperties */
    public static final Integer TOTALS_IN_HEADER = 2;

    private boolean columnProperty;

    private boolean rowProperty;

    /**
     * Creates a CrosstabProperty with the column and row property not in effect.
     * 
     */
    public CrosstabProperties()
    {
        this( false, false );
    }

    /**
     * Creates a CrosstabProperty with the given column and row property.
     *
     * @param columnProperty whether the property is in effect for the columns.
     * @param rowProperty whether the property is in effect for the rows.
     */
    public CrosstabProperties( boolean columnProperty, boolean rowProperty )
    {
        this.columnProperty = columnProperty;
        this.rowProperty = rowProperty;
    }

    /**
     * @return true if the property is in effect for the columns.
     */
    public boolean isColumnProperty()
    {
        return columnProperty;
    }

    /**
     * @return true if the property is in effect for the rows.
     */
    public boolean isRowProperty()
    {
        return rowProperty;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CrosstabProperties copy()
    {
        return new CrosstabProperties( columnProperty, rowProperty );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object other )
    {
        if( !(other instanceof CrosstabProperties) )
        {
            return false;
        }
        CrosstabProperties other_ = (CrosstabProperties)other;
        return (this.columnProperty == other_.columnProperty) && (this.rowProperty == other_.rowProperty);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty()
    {
        return false;
    }
}
