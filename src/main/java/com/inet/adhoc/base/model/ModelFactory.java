package com.inet.adhoc.base.model;

import com.inet.adhoc.base.model.filter.Expr;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import org.w3c.dom.Element;

/**
 * Factory to create the different VO object with xml reader.
 */
public class ModelFactory {

    /**
     * for XML reading: creates a VO of the correct tag name
     * 
     * @param e the element to read
     * @return VO or <code>null</code> if the tag name is not handled
     */
    public static VO readVO( Element e ) {
        String name = e.getNodeName();
        VO result = null;
        /**
         * Some VOs are generated from different tag names (e.g. Number and Operation).
         */
        switch( AdHocXmlTag.valueOf( name ) ) {
            case Number:
            case Operation:
                result = new NumberVO();
                break;
            case String:
                result = new StringVO();
                break;
            case DataView:
                result = new DataViewVO();
                break;
            case Field:
                result = new FieldVO();
                break;
            case Group:
                result = new GroupVO();
                break;
            case Sort:
                result = new SortVO();
                break;
            case Sum:
                result = new SumVO();
                break;
            case Join:
                result = new JoinVO();
                break;
            case Datasource:
                result = new DatasourceVO();
                break;
            case JoinList:
                result = new JoinListVO();
                break;
            case TableSource:
                result = new TableSourceVO();
                break;
            case Expression:
                result = new Expr();
                break;
            case VOList:
                result = new VOList<>();
                break;
            case Filter:
                result = new FilterVO();
                break;
            case Document:
                result = new DocumentVO();
                break;
            case ReportTypeMap:
                result = new ReportTypesMapVO();
                break;
            case ReportType:
                result = new ReportTypeVO();
                break;
            case SumsPageData:
                result = new SumPageDataVO();
                break;
            case Column:
                result = new ColumnVO();
                break;
            case Database:
                result = new DatabaseVO();
                break;
            case Chart:
                result = new ChartVO();
                break;
            case CrossTab:
                result = new CrosstabVO();
                break;
            case MailingLabel:
                result = new MailingLabelVO();
                break;
            case csvData:
                result = new CSVPropsVO();
                break;
            case FormattedField:
                result = new FormattedFieldVO();
                break;
            case reportData:
                result = new ReportInfoVO( null, name );
                break;
            case Parameter:
                result = new Parameter();
                break;
            case RefreshResult:
                result = new RefreshResultVO( null, null, null );
                break;

        }
        if( result != null ) {
            result.readXMLElement( e );
        }
        return result;
    }

    /**
     * Compare two objects implementing java.lang.Comparable.
     * The difference to java.util.Comparator is, that either <code>first</code> and <code>second</code>
     * may be <code>null</code>.
     * <p>
     * Functions the same as {@link Comparable#compareTo(Object)} if both values are not null;
     * a null value is ordered before a non-null value.
     * 
     * @param first
     * @param second
     * @return if first < second: negative number<br>
     *         if first = second: 0<br>
     *         if first > second: positive number
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static int compare(Comparable first, Comparable second) {
        if( first == null || second == null ) { // at least one is null
            if( first == null ) {
                if( second == null ) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                return 1;
            }
        } else {
            return first.compareTo( second );
        }
    }
}
