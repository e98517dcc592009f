package com.inet.adhoc.base.model.filter;

import com.inet.adhoc.base.model.FieldVO;

/**
 * The operators of a filter expression with their formula text (Crystal Reports formula syntax) and the number of
 * values they need. {@link #OP_AND} and {@link #OP_OR} only join expressions.
 */
public enum Op
{
    /**
     * The ids are written to XML and getInstance looks them up, so they must stay unique and
     * unchanged; they do not depend on the declaration order.
     */
    OP_EQUAL( 0, "=", 1 ),
    OP_NOT_EQUAL( 1, "<>", 1 ),
    OP_GREATER_THAN( 2, ">=", 1 ),
    OP_GREATER( 3, ">", 1 ),
    OP_LESS_THAN( 4, "<=", 1 ),
    OP_LESS( 5, "<", 1 ),
    /**
     * Several operators share the same formula text, so the text alone does not tell which
     * operator it came from.
     */
    OP_CONTAINS( 6, "instr", 1 ),
    OP_CONTAINS_NOT( 7, "instr", 1 ),
    OP_BETWEEN( 8, "in", 2 ),
    OP_NULL( 9, "isnull", 0 ),
    OP_NOT_NULL( 10, "not isnull", 0 ),
    OP_STARTS_WITH( 11, "instr", 1 ),
    OP_STARTS_WITH_NOT( 12, "instr", 1 ),
    OP_ENDS_WITH( 13, "instrrev", 1 ),
    OP_ENDS_WITH_NOT( 14, "instrrev", 1 ),
    OP_TRUE( 15, "true", 0 ),
    OP_FALSE( 16, "false", 0 ),
    OP_AND( 17, "and", 0 ),
    OP_OR( 18, "or", 0 );

    /**
     * These arrays are returned to callers without copying. The first entry is the default:
     * OP_EQUAL for strings and comparisons, OP_TRUE for booleans, OP_NULL otherwise.
     */
    private static final Op[] COMPARISON = { OP_EQUAL, OP_NOT_EQUAL, OP_GREATER_THAN, OP_GREATER, OP_LESS_THAN, OP_LESS,
                                             OP_BETWEEN, OP_NULL, OP_NOT_NULL };

    private static final Op[] STRING = { OP_EQUAL, OP_NOT_EQUAL, OP_CONTAINS, OP_CONTAINS_NOT, OP_STARTS_WITH,
                                         OP_STARTS_WITH_NOT, OP_ENDS_WITH, OP_ENDS_WITH_NOT, OP_GREATER_THAN, OP_GREATER,
                                         OP_LESS_THAN, OP_LESS, OP_BETWEEN, OP_NULL, OP_NOT_NULL };

    private static final Op[] BOOLEAN = { OP_TRUE, OP_FALSE, OP_NULL, OP_NOT_NULL };

    private static final Op[] OTHER = { OP_NULL, OP_NOT_NULL };

    private final int id;

    private final String formula;

    private final int requiredValueCount;

    private Op( int id, String formula, int requiredValueCount )
    {
        this.id = id;
        this.formula = formula;
        this.requiredValueCount = requiredValueCount;
    }

    /**
     * @return the id written to XML
     */
    public int getId()
    {
        return id;
    }

    /**
     * @param id an id from {@link #getId()}
     * @return the operator with this id, or null
     */
    public static Op getInstance( int id )
    {
        // An unknown id, e.g. from an XML file of another layout, gives null, and the caller has
        // to handle that.
        for( Op op : values() )
        {
            if( op.id == id )
            {
                return op;
            }
        }
        return null;
    }

    /**
     * @return the formula text of the operator
     */
    public String eval()
    {
        return formula;
    }

    /**
     * @return the number of values the operator needs: 0, 1 or 2
     */
    public int getRequiredValueCount()
    {
        return requiredValueCount;
    }

    /**
     * @param valueType a value type of FieldVO
     * @return the operators a filter can use for a field of this type, the default first
     */
    public static Op[] getOperators( int valueType )
    {
        switch( valueType )
        {
            case FieldVO.STRING:
                return STRING;
            case FieldVO.NUMBER:
            case FieldVO.CURRENCY:
            case FieldVO.DATE:
            case FieldVO.TIME:
            case FieldVO.DATETIME:
                return COMPARISON;
            case FieldVO.BOOLEAN:
                return BOOLEAN;
            default:
                return OTHER;
        }
    }
}
