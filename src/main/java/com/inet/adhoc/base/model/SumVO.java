package com.inet.adhoc.base.model;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.model.diff.IMatchable;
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
 * Single sum used in report
 * <p>
 * Identified via a specific field, an operation type and the optional
 * GroupVO surrounding it.
 * </p>
 */
public class SumVO extends VO implements IEmptyCheck, IDiffConsumer, IMatchable
{
    private FieldVO firstField;

    private FieldVO secondField;

    /**
     * Operation to perform on the input values of a field over the report /
     * group
     */
    public enum Operation
    {
        /**
         * Summing
         */
        Sum,

        /**
         * Averaging
         */
        Average,

        /**
         * Variance
         */
        Variance,

        /**
         * Standard deviation
         */
        StdDeviation,

        /**
         * Maximum
         */
        Maximum,

        /**
         * Minimum
         */
        Minimum,

        /**
         * Counting
         */
        Count,

        /**
         * Population variance
         */
        PopVariance,

        /**
         * Population standard variance
         */
        PopStdVariance,

        /**
         * Distinct/Unique count
         */
        DistinctCount,

        /**
         * Correlation between two fields
         */
        Correlation,

        /**
         * Covariance of two fields
         */
        Covariance,

        /**
         * Weighted average of a field with the weighting value as second field
         */
        WeightedAverage,

        /**
         * Median
         */
        Median,

        /**
         * Percentile
         */
        Percentile,

        /**
         * Nth largest value
         */
        NthLargest,

        /**
         * Nth smallest value
         */
        NthSmallest,

        /**
         * Mode (most frequently occurring value)
         */
        Mode,

        /**
         * Nth most frequently occurring value
         */
        NthMostFrequent,

        /**
         * Percentage
         */
        Percentage,

        /**
         * No SummaryOperation
         */
        NoSummaryOperation;

        private static final Operation VisibleOperations[];

        static
        {
            VisibleOperations = new Operation[] { Sum, Average, Variance, StdDeviation,
                                                  Maximum, Minimum, Count, PopVariance,
                                                  PopStdVariance, DistinctCount, Correlation,
                                                  Covariance, WeightedAverage, Median, Percentile,
                                                  NthLargest, NthSmallest, Mode, NthMostFrequent, Percentage };
        }

        /**
         * @return a list of operations that can be selected for a sum
         */
        public static Operation[] getVisibleOperations()
        {
            return VisibleOperations;
        }

        /**
         * Translation key for the localized name
         *
         * @return key
         */
        public String getI18nKey()
        {
            return "SumOperation." + name();
        }

        /**
         * Flag set by operations that require a valid nth
         *
         * @return true if value is used
         */
        public boolean isNthRequired()
        {
            switch( this )
            {
                case Percentile:
                case NthLargest:
                case NthSmallest:
                case NthMostFrequent:
                {
                    return true;
                }

                default:
            }
            return false;
        }

        /**
         * Flag set by operations that require a second field
         *
         * @return true if value is used
         */
        public boolean isSecondFieldRequired()
        {
            switch( this )
            {
                case Covariance:
                case Correlation:
                case WeightedAverage:
                {
                    return true;
                }

                default:
            }

            return false;
        }
    }

    private int nth = 1;

    private Operation operation;

    private GroupVO group;

    private String name;

    /**
     * Constructor with a field that is used and operation. Sum dependent on
     * field type, Parameters selectable afterwards
     *
     * @param field the field
     * @param currentLocale initial locale
     * @param aliasMode flag passed on to the field's display name
     */
    public SumVO( FieldVO field, Locale currentLocale, boolean aliasMode )
    {
        setFirstField( field );

        if( field.getValueType() == FieldVO.NUMBER || field.getValueType() == FieldVO.CURRENCY )
        {
            setOperation( SumVO.Operation.Sum );
        }
        else
        {
            setOperation( SumVO.Operation.Count );
        }

        name = generateLocalizedName( this, aliasMode, currentLocale );
    }

    SumVO()
    {
    }

    /**
     * @return field
     */
    public FieldVO getFirstField()
    {
        return firstField;
    }

    /**
     * @param field set field
     */
    public void setFirstField( FieldVO field )
    {
        if( field == null )
        {
            throw new IllegalArgumentException( "Parameter 'field' is null." );
        }
        this.firstField = field;
    }

    /**
     * Returns second field in case of 2 parameter functions.
     * <p>
     * Required in WeightedAverage, Correlation and Covariance.
     * </p>
     *
     * @return Returns the secondField.
     */
    public FieldVO getSecondField()
    {
        return secondField;
    }

    /**
     * Set second field in case of 2 parameter functions.
     *
     * @param second field
     * @see #getSecondField() Mandatory operations
     */
    public void setSecondField( FieldVO second )
    {
        this.secondField = second;
    }

    /**
     * @return nth
     */
    public int getNth()
    {
        return nth;
    }

    /**
     * @param newNth set nth
     */
    public void setNth( int newNth )
    {
        if( newNth < 0 )
        {
            throw new IllegalArgumentException( "Parameter 'nth' is less than zero." );
        }
        this.nth = newNth;
    }

    /**
     * @return operation
     */
    public Operation getOperation()
    {
        return operation;
    }

    /**
     * @param newOperation operation
     */
    public void setOperation( Operation newOperation )
    {
        if( newOperation == null )
        {
            throw new IllegalArgumentException( "Parameter 'operation' is null" );
        }
        this.operation = newOperation;
    }

    /**
     * @return group
     */
    public GroupVO getGroup()
    {
        return group;
    }

    /**
     * @param group group
     */
    public void setGroup( GroupVO group )
    {
        this.group = group;
    }

    /**
     * @return name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name sum name
     */
    public void setName( String name )
    {
        if( name == null || name.length() == 0 )
        {
            throw new IllegalArgumentException( "Null or empty string as name not permitted" );
        }
        this.name = name;
    }

    @Override
    public SumVO copy()
    {
        SumVO copy = new SumVO( firstField.copy(), Locale.getDefault(), false );
        copy.group = group == null ? null : group.copy();
        copy.secondField = secondField == null ? null : secondField.copy();
        copy.nth = nth;
        copy.operation = operation;
        copy.name = name;
        return copy;
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element element = doc.createElement( AdHocXmlTag.Sum.name() );
        AdHocXmlAttribute.setAttribute( element, AdHocXmlAttribute.nth, String.valueOf( nth ) );
        AdHocXmlAttribute.setAttribute( element, AdHocXmlAttribute.operation, String.valueOf( operation ) );
        AdHocXmlAttribute.setAttribute( element, AdHocXmlAttribute.name, name );
        element.appendChild( firstField.getXMLElement( doc, locale ) );
        if( secondField != null )
        {
            element.appendChild( secondField.getXMLElement( doc, locale ) );
        }
        if( group != null )
        {
            element.appendChild( group.getXMLElement( doc, locale ) );
        }
        return element;
    }

    @Override
    public void readXMLElement( Element element )
    {
        nth = Integer.parseInt( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.nth ) );
        operation = Operation.valueOf( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.operation ) );
        name = AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.name );
        NodeList nodeList = element.getChildNodes();
        firstField = new FieldVO();
        firstField.readXMLElement( (Element)nodeList.item( 0 ) );
        for( int i = 1; i < nodeList.getLength(); i++ )
        {
            Node current = nodeList.item( i );
            if( AdHocXmlTag.Field.name().equals( current.getNodeName() ) )
            {
                secondField = new FieldVO();
                secondField.readXMLElement( (Element)current );
            }
            else if( AdHocXmlTag.Group.name().equals( current.getNodeName() ) )
            {
                group = new GroupVO();
                group.readXMLElement( (Element)current );
            }
        }
    }

    @Override
    public boolean equals( Object vo )
    {
        if( !( vo instanceof SumVO ) )
        {
            return false;
        }

        SumVO other = (SumVO)vo;
        return firstField.equals( other.firstField )
               && ( secondField == null ? other.secondField == null : secondField.equals( other.secondField ) )
               && ( group == null ? other.group == null : group.equals( other.group ) ) && nth == other.nth
               && operation == other.operation && name.equals( other.name );
    }

    /**
     * Generates the localized description of a given sum, e.g. Sum: salary
     *
     * @param sumVO to be described
     * @param aliased flag passed on to the field's display name
     * @param locale current locale
     * @return user visible description of the sum
     */
    public static String generateLocalizedName( SumVO sumVO, boolean aliased, Locale locale )
    {
        StringBuffer strBuf = new StringBuffer();
        if( sumVO.getOperation() != Operation.NoSummaryOperation )
        {
            strBuf.append( Msg.getMsg( locale, sumVO.getOperation().getI18nKey(), sumVO.getNth() ) );
            strBuf.append( " " ).append( Msg.getMsg( locale, "SumOperation.SumSeparator" ) ).append( " " );
        }

        strBuf.append( sumVO.getFirstField().getDisplayName( aliased ) );
        return strBuf.toString();
    }

    /**
     * Generates suffix for sum names used to distinguish sums with same name and nth
     *
     * @param sumVO sum
     * @param invalidNames invalid names
     * @param aliased unused
     * @param locale locale
     * @return generated name
     */
    public static String generateLocalizedName( SumVO sumVO, String[] invalidNames, boolean aliased, Locale locale )
    {
        String baseName = generateLocalizedName( sumVO, false, locale );
        String compareName = baseName + " #";

        int baseCount = 0;
        boolean valid = false;
        for( String invalidName : invalidNames )
        {
            if( invalidName.startsWith( baseName ) )
            {
                if( invalidName.equals( baseName ) )
                {
                    valid = true;
                }
                else if( invalidName.startsWith( compareName ) )
                {
                    try
                    {
                        String count = invalidName.substring( compareName.length() );
                        baseCount = Math.max( baseCount, Integer.parseInt( count ) );
                    }
                    catch( NumberFormatException e )
                    {
                        // Do nothing. Name doesn't fit
                    }
                }
            }
        }
        if( !valid )
        {
            return baseName;
        }
        else
        {
            return compareName + ++baseCount;
        }
    }

    @Override
    public List<VO> getReferencedVOs()
    {
        List<VO> depends = new ArrayList<>();
        depends.add( firstField );
        if( secondField != null )
        {
            depends.add( secondField );
        }
        if( group != null )
        {
            depends.add( group );
        }
        return depends;
    }

    @Override
    public boolean matches( VO o )
    {
        if( !( o instanceof SumVO ) )
        {
            return false;
        }

        SumVO other = (SumVO)o;
        return name.equals( other.name );
    }

    @Override
    public List<VO> notifyRemoval( List<? extends VO> removedElements )
    {
        for( VO currVO : removedElements )
        {
            if( currVO instanceof FormattedFieldVO )
            {
                FieldVO field = ( (FormattedFieldVO)currVO ).getField();
                if( firstField.matches( field ) )
                {
                    List<VO> removed = new ArrayList<>();
                    removed.add( this );
                    return removed;
                }
            }

            if( firstField.matches( currVO ) || ( secondField != null && secondField.matches( currVO ) ) )
            {
                List<VO> removed = new ArrayList<>();
                removed.add( this );
                return removed;
            }
        }
        return null;
    }

    @Override
    public boolean isEmpty()
    {
        return firstField == null || operation == null;
    }

    /**
     * @return value type of the sum result
     */
    public int getValueType()
    {
        switch( operation )
        {
            case Sum :
            case Average :
            case Median:
            case Maximum :
            case Minimum :
            case Mode:
            case WeightedAverage :
            case NthLargest:
            case NthSmallest:
            case NthMostFrequent:
            case Percentile:
                return firstField.getValueType();
            case Count :
            case DistinctCount :
            case Variance :
            case PopVariance :
            case PopStdVariance :
            case StdDeviation :
            case Correlation:
            case Covariance:
            case Percentage:
                return FieldVO.NUMBER;
            default :
                return FieldVO.NUMBER;
        }
    }

    /**
     * Returns the operations that can be selected for the value type of the given field
     *
     * @param field the field
     * @param chartContext true if the sum is used in a chart
     * @return list of selectable operations
     */
    public static List<Operation> getOperations( FieldVO field, boolean chartContext )
    {
        List<Operation> opsList = new ArrayList<>();

        int valueType = field.getValueType();
        boolean isDateTime = false;
        switch( valueType )
        {
            case FieldVO.TIME:
            case FieldVO.DATE:
            case FieldVO.DATETIME:
                isDateTime = true;
                break;
            default:
        }

        boolean isSum = false;
        boolean isString = false;
        switch( valueType )
        {
            case FieldVO.STRING:
                isString = true;
                break;

            case FieldVO.NUMBER:
            case FieldVO.CURRENCY:
                isSum = true;
                break;
            default:
        }

        for( Operation operation : Operation.getVisibleOperations() )
        {
            const_opts: switch( operation )
            {
                case Count:
                case DistinctCount:
                    opsList.add( operation );
                    break;

                default:
                {
                    if( isSum )
                    {
                        opsList.add( operation );
                    }
                    else if( isDateTime && !chartContext )
                    {
                        switch( operation )
                        {
                            case Minimum:
                            case Maximum:
                            case NthLargest:
                            case NthSmallest:
                            case Mode:
                            case NthMostFrequent:
                            {
                                opsList.add( operation );
                            }
                            default:
                                break const_opts;
                        }
                    }
                    else if( isString && !chartContext )
                    {
                        switch( operation )
                        {
                            case Minimum:
                            case Maximum:
                            {
                                opsList.add( operation );
                            }
                            default:
                                break const_opts;
                        }
                    }
                    break;
                }
            }
        }

        return opsList;
    }
}
