package com.inet.adhoc.base.model;

import java.util.Arrays;

/**
 * Describes one column of uploaded CSV data: its name, value type and the date patterns of its values.
 */
public class ColumnDescription
{
    private String name;

    private int type;

    private String[] patterns;

    /**
     * @param name the column name
     * @param type the value type, one of the value types of {@link FieldVO}
     * @param patterns the date patterns of the values, or null
     */
    public ColumnDescription( String name, int type, String[] patterns )
    {
        this.name = name;
        this.type = type;
        this.patterns = patterns;
    }

    /**
     * @return the column name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the column name
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * @return the value type, one of the value types of {@link FieldVO}
     */
    public int getType()
    {
        return type;
    }

    /**
     * @return the date patterns of the values, or null
     */
    public String[] getPatterns()
    {
        return patterns;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof ColumnDescription ) )
        {
            return false;
        }
        ColumnDescription other = (ColumnDescription)obj;
        return VO.isEqual( name, other.name ) && type == other.type && Arrays.equals( patterns, other.patterns );
    }

    @Override
    public int hashCode()
    {
        return ( name == null ? 0 : name.hashCode() ) * 31 + type;
    }
}
