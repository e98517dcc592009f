package com.inet.adhoc.base.model.filter;

import com.inet.adhoc.base.model.Copyable;

import java.util.Date;

/**
 * A small wrapper for one or two filter values.
 */
public class ExprValue implements Copyable<Object>
{

    private Object value1;
    private Object value2;

    /**
     * Creates the expression value
     */
    public ExprValue()
    {
        this( null, null );
    }

    /**
     * Creates the expression value
     * @param value1 the first expression value
     */
    public ExprValue( Object value1 )
    {
        this( value1, null );
    }

    /**
     * Creates the expression value
     * @param value1 the first expression value
     * @param value2 the second expression value
     */
    public ExprValue( Object value1, Object value2 )
    {
        this.value1 = value1;
        this.value2 = value2;
    }

    /**
     * @return the first expression value
     */
    public Object getValue1()
    {
        return value1;
    }

    /**
     * @param value1 the first expression value
     */
    public void setValue1( Object value1 )
    {
        this.value1 = value1;
    }

    /**
     * Note that it is possible to set the second value without the first one. The second value can be set at
     * anytime.
     * @return the second expression value
     */
    public Object getValue2()
    {
        return value2;
    }

    /**
     * @param value2 the second expression value
     */
    public void setValue2( Object value2 )
    {
        this.value2 = value2;
    }

    /**
     * @return the number of expression values
     */
    public int getValueCount()
    {
        // For example, (null, 5) gives 0 and ("a", null) gives 1.
        return this.value1 == null ? 0 : ( this.value2 == null ? 1 : 2 );
    }


    @Override
    public ExprValue copy()
    {
        // Dates are cloned so that the copy and the original do not share a mutable Date; other
        // values are shared.
        Object v1 = ( value1 instanceof Date ) ? ( (Date)value1 ).clone() : value1;
        Object v2 = ( value2 instanceof Date ) ? ( (Date)value2 ).clone() : value2;
        return new ExprValue( v1, v2 );
    }

}
