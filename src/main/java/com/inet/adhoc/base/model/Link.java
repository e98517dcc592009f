package com.inet.adhoc.base.model;

/**
 * A link presents a selected join between two TableSources fields.
 *
 */
public class Link
{

    private JoinVO owner;

    private FieldVO firstField;

    private FieldVO secondField;

    private int joinOp;

    /**
     * Also rejects two fields with the same non-null table source name; two fields with null names
     * pass.
     */
    Link( FieldVO firstField, FieldVO secondField, int joinOp, JoinVO owner )
    {
        if( firstField == null || secondField == null )
        {
            throw new IllegalArgumentException( "firstField or secondField is null" );
        }
        if( firstField.getTableSourceName() != null
            && firstField.getTableSourceName().equals( secondField.getTableSourceName() ) )
        {
            throw new IllegalArgumentException( "the same Tablesource names" );
        }
        if( owner == null )
        {
            throw new IllegalArgumentException( "owner is null" );
        }
        setJoinOp( joinOp );
        this.firstField = firstField;
        this.secondField = secondField;
        this.owner = owner;
    }

    /**
     * sets the join operation
     *
     * @param joinOp the new type of join operation
     */
    public void setJoinOp( int joinOp )
    {
        validateJoinOp( joinOp );
        this.joinOp = joinOp;
    }

    /**
     * @return the first selected field
     */
    public FieldVO getFirstField()
    {
        return firstField;
    }

    /**
     * @return the second selected field
     */
    public FieldVO getSecondField()
    {
        return secondField;
    }

    /**
     * @return the type of join operation
     */
    public int getJoinOp()
    {
        return joinOp;
    }

    /**
     * @return the JoinVO that creates this link
     */
    public JoinVO getOwner()
    {
        return owner;
    }

    private void validateJoinOp( int op )
    {
        // Accepts the inclusive range from JOINOP_EQUALS to JOINOP_NOT_EQUALS.
        if( op < JoinVO.JOINOP_EQUALS || op > JoinVO.JOINOP_NOT_EQUALS )
        {
            throw new IllegalArgumentException( "illegal argument 'op' " + op );
        }
    }

    /**
     * Determines whether the given object is a link with the same first field, second field and join operation.
     *
     * @param obj the reference object with which to compare.
     * @return {@code true} if this link is the same as the link object;false otherwise.
     */
    @Override
    public boolean equals( Object obj )
    {
        // The owner is not compared, and field order matters: a link from A to B differs from one
        // from B to A. The constructor ensures both fields are non-null.
        if( obj instanceof Link )
        {
            Link other = ( Link )obj;
            if( !this.firstField.equals( other.firstField ) )
            {
                return false;
            }
            if( !this.secondField.equals( other.secondField ) )
            {
                return false;
            }
            return this.joinOp == other.joinOp;
        }
        return false;
    }

    /**
     * Returns a hash code that agrees with {@link #equals(Object)}.
     *
     * @return the hash code of the two fields and the join operation
     */
    @Override
    public int hashCode()
    {
        // Uses the same members as equals, in the same order, so swapped fields usually hash
        // differently.
        return ( firstField.hashCode() * 31 + secondField.hashCode() ) * 31 + joinOp;
    }
}
