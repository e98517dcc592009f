/*
 * Represents one filter condition on a field and renders it as formula text. eval first checks
 * that enough values are present, then picks a template from the field's value type and the number
 * of values the operation needs, passing each value through formatValue. For XML, values are
 * written as text by valueToString and read back by parseValue, which turns text into a Boolean,
 * Double, Date or String according to the field's value type. concatOp records whether this
 * condition joins others on the same field with OR (0) or AND (1), and FilterVO uses it to group
 * and order expressions. parseValue reads the field's type, so a Field child must come before the
 * ExpressionValue child when reading XML.
 */
package com.inet.adhoc.base.model.filter;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.ModelFactory;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A filter expression consisting of a field, an operation and its values.
 */
public class Expr extends VO implements Evaluable
 {
    
    /**
     * Field the condition tests; its value type chooses both the formula template and how values
     * are formatted. It is null only for an instance made by the empty constructor that has not
     * yet been read from XML.
     */
    private FieldVO field;
    private Op op;
    private ExprValue value;
    /**
     * 0 joins this expression with others on the same field by OR, 1 by AND. The constructor sets
     * it from the operation, copy carries it over, and it is stored in the operator XML attribute.
     */
    private int concatOp = 0;
    
    /**
     * Creates empty object without any relations.
     */
    public Expr()
    {
    }
    
    /**
     * @param field the field
     * @param op the operator
     * @param value the value, is never null. If {@link Op} requires no values, then
     *            {@link ExprValue#getValueCount()} should return {@code 0}
     */
    public Expr( FieldVO field, Op op, ExprValue value )
    {
        if( field == null )
        {
            throw new IllegalArgumentException( "field is null" );
        }
        if( op == null )
        {
            throw new IllegalArgumentException( "op is null" );
        }
        if( value == null )
        {
            throw new IllegalArgumentException( "exprValue is null" );
        }
        this.field = field;
        this.op = op;
        this.value = value;
        // The five negated operations default to AND, so two not-equal conditions on one field
        // give x <> a AND x <> b; every other operation keeps 0 (OR).
        if( op == Op.OP_CONTAINS_NOT || op == Op.OP_ENDS_WITH_NOT || op == Op.OP_NOT_EQUAL || op == Op.OP_NOT_NULL
            || op == Op.OP_STARTS_WITH_NOT )
        {
            // negated operations are combined with AND
            this.concatOp = 1;
        }
    }
    
    /**
     * @return the field
     */
    public FieldVO getField()
    {
        return this.field;
    }
    
    /**
     * @return the operation
     */
    public Op getOp()
    {
        return this.op;
    }
    
    /**
     * @return the value, is never null. If {@link Op} requires no values, then
     * {@link ExprValue#getValueCount()} should return {@code 0}
     */
    public ExprValue getValue()
    {
        return this.value;
    }
    
    /**
     * Check if this expression has enough values to be solved.
     * 
     * @return true if this expression is solved by using values, or false if
     *         there are to less values for this operation.
     */
    public boolean isValid()
    {
        // Example: an operation that needs 2 values, with only value1 set, gives a count of 1 < 2,
        // so it is invalid. ExprValue reports 0 whenever value1 is null, even if value2 is set.
        return this.value.getValueCount() >= this.op.getRequiredValueCount();
    }
    
    @Override
    public String eval()
    {
        // The values are read below without null checks, so an expression with too few values must
        // be rejected here first.
        if( !isValid() )
        {
            throw new IllegalStateException( "This is not a valid Expression!" );
        }
        
        StringBuilder sb = new StringBuilder();
        
        String fieldName = '{' + this.field.getCCName() + '}';
        Object val1 = value.getValue1();
        Object val2 = value.getValue2();
        // The template depends on how many values the operation needs, not on how many are
        // present; any extra value is ignored.
        int valueCount = op.getRequiredValueCount();
        
        if( field.getValueType() == FieldVO.STRING )
        {
            // For string fields, IS NULL and equality with an empty string are treated alike: both
            // match a null field or an empty string. When val1 is null, the empty literal is
            // formatted in its place.
            if( op == Op.OP_NULL || ( op == Op.OP_EQUAL && "".equals( val1 ) ) )
            {
                // Filter with 'IS NULL' operator:         WHERE (x = null  OR x = "")
                // Filter with '=' operator and empty ''     WHERE (x = null OR x = "")
                sb.append( "(" );
                sb.append( Op.OP_NULL.eval() + " (" + fieldName + ")" );
                sb.append( " " + Op.OP_OR.eval() + " " );
                sb.append( fieldName + " " + Op.OP_EQUAL.eval() + " " + formatValue( val1 == null ? "" : val1 ) );
                sb.append( ")" );
                
                return sb.toString();
            }
            else if( op == Op.OP_NOT_NULL )
            {
                // NOT NULL on a string becomes a length check, which excludes empty strings as
                // well as nulls.
                sb.append( "length (" + fieldName + ") > 0 " ); // replace NOT NULL by a length check
                return sb.toString();
            }
        }
        
        if( valueCount == 0 )
        {
            // Boolean fields with the true/false operations compare the field against the
            // operation text; every other zero-value operation is written as the operation text
            // applied to the bracketed field.
            if( field.getValueType() == FieldVO.BOOLEAN && ( op == Op.OP_TRUE || op == Op.OP_FALSE ) )
            {
                sb.append( fieldName + " = " + op.eval() );
            }
            else
            {
                sb.append( op.eval() + " (" + fieldName + ")" );
            }
        }
        else if( valueCount == 1 )
        {
            if( field.getValueType() == FieldVO.BOOLEAN )
            {
                // Normalises the stored value: any text equal to true, ignoring case, becomes
                // Boolean.TRUE and everything else becomes false. formatValue then writes it
                // unquoted.
                val1 = Boolean.valueOf( val1.toString().toLowerCase() );
            }
            if( op == Op.OP_CONTAINS || op == Op.OP_STARTS_WITH || op == Op.OP_ENDS_WITH )
            {
                // Filter with 'CONTAINS/STARTS WITH/ENDS WITH'
                // generate: for CONTAINS evaluation
                //           instr (<field>, <value>) > 0 
                //           for STARTS_WITH 'operator': instr (<field>, <value>) = 1
                //           for ENDS_WITH 'operator': instrrev (<field>, <value>) = 1 + ABS( LENGTH( <field> ) - LENGTH( <value> ) )
                
                sb.append( op.eval() + "(" + fieldName + ", " + formatValue( val1 ) + ") " );
                if( op == Op.OP_CONTAINS )
                {
                    sb.append( "> 0" );
                }
                else if( op == Op.OP_STARTS_WITH )
                {
                    sb.append( "= 1" );
                }
                else if( op == Op.OP_ENDS_WITH )
                {
                    // Example: a field length of 10 and a value length of 3 give 1 + abs(10 - 3) =
                    // 8, the position where a 3-character suffix of a 10-character text starts.
                    sb.append( "= 1 + " );
                    sb.append( "abs( length( " + fieldName + " ) - length( " + formatValue( val1 ) + ") )" );
                }
            } // end of 'CONTAINS/STARTS WITH/ENDS WITH' filter
            else if( op == Op.OP_CONTAINS_NOT || op == Op.OP_STARTS_WITH_NOT || op == Op.OP_ENDS_WITH_NOT )
            {
                // NOT CONTAINS filter
                sb.append( op.eval() + "(" + fieldName + ", " + formatValue( val1 ) + ") " );
                
                // OPERATION             OPERATOR

                // CONTAINS_NOT                <= 0

                // STARTS_WITH_NOT             <> 1

                // ENDS_WITH_NOT               < 1 + ABS( LENGTH( <field> ) - LENGTH( <value> ) )

                if( op == Op.OP_CONTAINS_NOT )
                {
                    sb.append( "<= 0" );
                }
                else if( op == Op.OP_STARTS_WITH_NOT )
                {
                    sb.append( "<> 1" );
                }
                else if( op == Op.OP_ENDS_WITH_NOT )
                {
                    sb.append( "< 1 + " );
                    sb.append( "abs( length( " + fieldName + " ) - length( " + formatValue( val1 ) + ") )" );
                }
            } // End of 'NOT CONTAINS' filter
            else
            {
                // Every other one-value operation is written as field, operator text and formatted
                // value, separated by spaces.
                sb.append( fieldName + " " + op.eval() + " " + formatValue( val1 ) );
            }
        }
        else if( valueCount == 2 )
        {
            // Any two-value operation is rendered as an exclusive range, field > value1 AND field
            // < value2. Both values are non-null here, because isValid only accepts a count of 2
            // when value2 is set.
            sb.append( "(" );
            sb.append( fieldName + " " + Op.OP_GREATER_THAN.eval() + " " + formatValue( val1 ) );
            sb.append( " " + Op.OP_AND.eval() + " " );
            sb.append( fieldName + " " + Op.OP_LESS_THAN.eval() + " " + formatValue( val2 ) );
            sb.append( ")" );
        }
        
        return sb.toString();
    }
    
    
    /**
     * Turns a value into a formula literal according to the field type. Date, time and datetime
     * values must be java.util.Date and are split into parts using a calendar in the default time
     * zone. Numbers, currency and booleans are written with toString, and all other values are
     * quoted.
     */
    private String formatValue( Object val )
    {
        int type = this.field.getValueType();
        if( type == FieldVO.DATE || type == FieldVO.TIME || type == FieldVO.DATETIME )
        {
            StringBuilder sb = new StringBuilder();
            Calendar c = new GregorianCalendar();
            c.setTime( (Date)val );
            switch( type )
            {
                case FieldVO.DATE:
                    sb.append( "Date" );
                    sb.append( '(' );
                    sb.append( c.get( Calendar.YEAR ) ).append( ',' );
                    // Calendar months are zero-based, so one is added: March gives 2 + 1 = 3.
                    sb.append( c.get( Calendar.MONTH ) + 1 ).append( ',' );
                    sb.append( c.get( Calendar.DATE ) );
                    sb.append( ')' );
                    break;
                case FieldVO.TIME:
                    sb.append( "Time" );
                    sb.append( '(' );
                    // HOUR_OF_DAY uses the 24-hour clock, so 3 pm is written as 15.
                    sb.append( c.get( Calendar.HOUR_OF_DAY ) ).append( ',' );
                    sb.append( c.get( Calendar.MINUTE ) ).append( ',' );
                    sb.append( c.get( Calendar.SECOND ) );
                    sb.append( ')' );
                    break;
                case FieldVO.DATETIME:
                    sb.append( "Datetime" );
                    sb.append( '(' );
                    sb.append( c.get( Calendar.YEAR ) ).append( ',' );
                    sb.append( c.get( Calendar.MONTH ) + 1 ).append( ',' );
                    sb.append( c.get( Calendar.DATE ) ).append( ',' );
                    sb.append( c.get( Calendar.HOUR_OF_DAY ) ).append( ',' );
                    sb.append( c.get( Calendar.MINUTE ) ).append( ',' );
                    sb.append( c.get( Calendar.SECOND ) );
                    sb.append( ')' );
                    break;
            }
            return sb.toString();
        }
        // numeric and boolean values are not quoted
        if( type == FieldVO.NUMBER || type == FieldVO.CURRENCY || type == FieldVO.BOOLEAN )
        {
            // eval only reaches this line with values that isValid counted, so val is non-null
            // here.
            return val.toString();
        }
        
        // double quotes inside a string literal are written twice
        return "\"" + String.valueOf( val ).replace( "\"", "\"\"" ) + "\"";
    }
    
    /**
     * Converts a value to text for XML. Dates become epoch milliseconds, so parseValue can rebuild
     * them with new Date(long); for example, one second after the epoch is written as 1000. A null
     * value becomes an empty string.
     */
    private String valueToString( Object val )
    {
        if( val instanceof Date )
        {
            return Long.toString( ( (Date)val ).getTime() );
        }
        return val != null ? val.toString() : "";
    }
    
    /**
     * Inverse of valueToString, chosen by the field's value type, so the field must already be
     * set. Returns null when number or date text fails to parse, or for a type not listed.
     * Boolean.valueOf never fails and yields false for any text other than true, ignoring case.
     */
    private Object parseValue( String text )
    {
        try
        {
            switch( field.getValueType() )
            {
                case FieldVO.BOOLEAN:
                    return Boolean.valueOf( text );
                case FieldVO.NUMBER:
                case FieldVO.CURRENCY:
                    return Double.valueOf( text );
                case FieldVO.DATE:
                case FieldVO.DATETIME:
                case FieldVO.TIME:
                    // date values are stored as milliseconds
                    long time = Long.parseLong( text );
                    return new Date( time );
                case FieldVO.STRING:
                    return text;
                default:
            }
        }
        catch( NumberFormatException e )
        {
            /* */
        }
        return null;
    }
    
    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        // Two distinct expressions are equal only when both are non-empty and valid and render to
        // the same formula text, so an invalid expression equals only itself. concatOp is not
        // compared.
        if( obj instanceof Expr && !isEmpty() && isValid() && !( (Expr)obj ).isEmpty() && ( (Expr)obj ).isValid() )
        {
            return eval().equals( ( (Expr)obj ).eval() );
        }
        return false;
    }
    
    @Override
    public Expr copy()
    {
        // Requires field, operation and value to be set, since it goes through the checking
        // constructor. concatOp is copied afterwards because the constructor derives it from the
        // operation, and that may differ from a value read from XML.
        Expr copy = new Expr( this.getField().copy(), this.op, this.value.copy() );
        copy.concatOp = this.concatOp;
        return copy;
    }

    @Override
    public Element getXMLElement( Document doc, Locale loc )
    {
        Element expression = doc.createElement( AdHocXmlTag.Expression.name() );
        // field
        expression.appendChild( this.field.getXMLElement( doc, loc ) );
        // operation

        Element operation = doc.createElement( AdHocXmlTag.Operation.name() );
        // The operation is stored by its numeric id, which readXMLElement resolves back through
        // Op.getInstance.
        operation.setAttribute( AdHocXmlAttribute.value.name(), Integer.toString( this.op.getId() ) );
        expression.appendChild( operation );

        // expression value
        Element value = doc.createElement( AdHocXmlTag.ExpressionValue.name() );
        // Each non-null value becomes its own CDATA child, in order. readXMLElement takes the
        // first child as value1 and a distinct last child as value2.
        if( this.value.getValue1() != null )
        {
            // value 1
            value.appendChild( doc.createCDATASection( valueToString( this.value.getValue1() ) ) );
        }
        if( this.value.getValue2() != null )
        {
            // value 2
            value.appendChild( doc.createCDATASection( valueToString( this.value.getValue2() ) ) );
        }
        expression.appendChild( value );

        // concat operation
        expression.setAttribute( AdHocXmlAttribute.operator.name(), Integer.toString( this.concatOp ) );
        return expression;
    }

    @Override
    public void readXMLElement( Element element )
    {
        NodeList childNodes = element.getChildNodes();
        // A missing or non-numeric attribute fails to parse and leaves concatOp as it was, which
        // is 0 for a fresh instance.
        String attr = element.getAttribute( AdHocXmlAttribute.operator.name() );
        try
        {
            if( attr != null )
            {
                this.concatOp = Integer.parseInt( attr );
            }
        }
        catch( NumberFormatException e )
        {
            /* ignore here */
        }
        for( int i = 0; i < childNodes.getLength(); i++ )
        {
            Node item = childNodes.item( i );
            if( item instanceof Element )
            {
                String name = item.getNodeName();
                // Enum valueOf throws IllegalArgumentException for a child element whose name is
                // not an AdHocXmlTag constant.
                AdHocXmlTag tag = AdHocXmlTag.valueOf( name );
                switch( tag )
                {
                    case Field:
                        field = (FieldVO)ModelFactory.readVO( (Element)item );
                        break;
                    case Operation:
                    {
                        // operation
                        String opAttr = ( (Element)item ).getAttribute( AdHocXmlAttribute.value.name() );
                        // A missing or non-numeric id falls back to 0 before the lookup.
                        int opId = 0;
                        try
                        {
                            opId = Integer.parseInt( opAttr );
                        }
                        catch( NumberFormatException e )
                        {
                            /* ignore */
                        }
                        op = Op.getInstance( opId );
                    }
                    break;
                    case ExpressionValue:
                    {
                        // With one child, the first and last child are the same node, so only
                        // value1 is set; with two children, the last one becomes value2.
                        Node value1 = ( (Element)item ).getFirstChild();
                        Node value2 = ( (Element)item ).getLastChild();
                        value = new ExprValue();
                        if( value1 != null )
                        {
                            value.setValue1( parseValue( value1.getTextContent() ) );
                        }
                        else if( field != null && field.getValueType() == FieldVO.STRING )
                        {
                            // String values could be empty
                            value.setValue1( "" );
                        }
                        if( value1 != null && value1 != value2 )
                        {
                            value.setValue2( parseValue( value2.getTextContent() ) );
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean isEmpty()
    {
        // An instance from the empty constructor stays empty until readXMLElement has set both the
        // field and the operation; the value is not checked.
        return this.field == null || this.op == null;
    }

    /**
     * Returns the operation for concating to other expressions of the same field. Default is 0.
     * @return int 0 if the expression is combined with OR, 1 if it is combined with AND
     */
    public int getConcatOp()
    {
        return concatOp;
    }

    /**
     * Sets the operation for concating to other expressions of the same field.
     * @param op 0 to combine with OR, 1 to combine with AND; other values are treated as 0
     */
    public void setConcatOp( int op )
    {
        // Example: setConcatOp(2) stores 0.
        if( op != 1 && op != 0 )
        {
            op = 0;
        }
        this.concatOp = op;
    }
}
