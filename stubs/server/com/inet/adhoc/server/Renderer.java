package com.inet.adhoc.server;

import com.inet.adhoc.base.model.ChartVO;
import com.inet.adhoc.base.model.ColumnVO;
import com.inet.adhoc.base.model.CrosstabVO;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.DocumentVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.FormattedFieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.Link;
import com.inet.adhoc.base.model.MailingLabelVO;
import com.inet.adhoc.base.model.SortVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.filter.Expr;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.page.PageType;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the report engine of the report server: runs one SQL query for the chosen columns (of the data view,
 * or of the linked tables joined as chosen), with the rows the filter lets pass, ordered by the groups and then the sort
 * fields, and cuts the result into text pages (UTF-8): the report title, the other choices as received, a header line
 * and the rows, with a group line where a group value (of a date: its time period) changes.
 */
class Renderer
{
    /**
     * A report layout of the stand-in: the size of its text pages.
     */
    static class Layout
    {
        /** the id of the layout, a LAYOUT id of the report page */
        final int id;

        /** the name shown on the report page */
        final String name;

        /** the characters per line */
        final int width;

        /** the lines per page */
        final int lines;

        Layout( int id, String name, int width, int lines )
        {
            this.id = id;
            this.name = name;
            this.width = width;
            this.lines = lines;
        }
    }

    /**
     * The layouts the report page offers.
     */
    static final Layout[] LAYOUTS = { new Layout( 0, "List", 120, 50 ), new Layout( 1, "Compact list", 80, 25 ) };

    private static final String[] JOIN_TYPES = { " JOIN ", " LEFT JOIN ", " RIGHT JOIN " };

    private static final String[] JOIN_OPS = { " = ", " > ", " >= ", " < ", " <= ", " <> " };

    private final SampleData data;

    private final Map<PageType, VO> choices;

    private final boolean dataViewMode;

    private final Layout layout;

    private final Locale locale;

    private final List<FormattedFieldVO> columns;

    private final List<GroupVO> groups;

    /**
     * @param data the database
     * @param choices the user's choices per page
     * @param dataViewMode true if the data comes from the chosen data view, false if from the linked tables
     * @param layout the chosen layout
     * @param locale the client's locale for the formats
     */
    Renderer( SampleData data, Map<PageType, VO> choices, boolean dataViewMode, Layout layout, Locale locale )
    {
        this.data = data;
        this.choices = choices;
        this.dataViewMode = dataViewMode;
        this.layout = layout;
        this.locale = locale;
        ColumnVO column = (ColumnVO)choices.get( PageType.Column );
        this.columns = column == null ? List.of() : column.getVisibleColumns();
        this.groups = list( choices.get( PageType.Groups ) );
    }

    /**
     * @return the query of the report, or null if no column is chosen; the group and sort fields follow the columns
     * @throws SQLException if the data view is unknown
     */
    String getSql() throws SQLException
    {
        if( columns.isEmpty() )
        {
            return null;
        }
        List<String> select = new ArrayList<>();
        for( FormattedFieldVO column : columns )
        {
            select.add( sql( column.getField() ) );
        }
        List<String> order = new ArrayList<>();
        for( GroupVO group : groups )
        {
            select.add( sql( group.getField() ) );
            order( order, select.size(), group.getSortOrder() );
        }
        for( SortVO sort : ( (ColumnVO)choices.get( PageType.Column ) ).getSortFields() )
        {
            select.add( sql( sort.getField() ) );
            order( order, select.size(), sort.getSortOrder() );
        }
        // H2 has no full join: the rows of the left joins, and for each full join the rows only its right join gives
        int fullJoins = 0;
        if( !dataViewMode )
        {
            for( JoinVO join : ( (JoinListVO)choices.get( PageType.VisualLinking ) ).getJoinList() )
            {
                fullJoins += join.getJoinType() == JoinVO.JOINTYPE_FULL_OUTER ? 1 : 0;
            }
        }
        List<String> queries = new ArrayList<>();
        for( int rightJoin = -1; rightJoin < fullJoins; rightJoin++ )
        {
            List<String> where = new ArrayList<>();
            String from = from( rightJoin, where );
            where.addAll( filter() );
            queries.add( "SELECT " + String.join( ", ", select ) + " FROM " + from
                + ( where.isEmpty() ? "" : " WHERE " + String.join( " AND ", where ) ) );
        }
        return String.join( " UNION ALL ", queries ) + ( order.isEmpty() ? "" : " ORDER BY " + String.join( ", ", order ) );
    }

    /**
     * Orders by a column of the select list, given by its position.
     */
    private static void order( List<String> order, int position, GroupVO.SortOrder sortOrder )
    {
        if( sortOrder != GroupVO.SortOrder.Original )
        {
            order.add( position + ( sortOrder == GroupVO.SortOrder.Descending ? " DESC" : "" ) );
        }
    }

    private static String sql( FieldVO field )
    {
        return SampleData.quote( field.getTableSourceName() ) + '.' + SampleData.quote( field.getName() );
    }

    /**
     * The FROM clause: the data view, or the linked tables joined along the chosen joins; tables without a join are
     * cross joined. A full join is a left join, but the one of the given number: that is a right join of the rows
     * without a match.
     * @param rightJoin the number of the full join that is a right join, or -1
     * @param where takes the conditions of the joins between tables joined already, and the one of the right join
     */
    private String from( int rightJoin, List<String> where ) throws SQLException
    {
        if( dataViewMode )
        {
            String view = ( (DataViewVO)choices.get( PageType.DataView ) ).getName();
            return data.getDataViewTable( view ) + ' ' + SampleData.quote( view );
        }
        JoinListVO links = (JoinListVO)choices.get( PageType.VisualLinking );
        List<TableSourceVO> tables = new ArrayList<>( links.getTableSourceList() );
        List<JoinVO> joins = new ArrayList<>( links.getJoinList() );
        Set<String> joined = new HashSet<>();
        StringBuilder from = new StringBuilder();
        int fullJoin = 0;
        while( !tables.isEmpty() )
        {
            TableSourceVO next = tables.remove( 0 );
            from.append( from.length() > 0 ? " CROSS JOIN " : "" ).append( table( next ) );
            joined.add( next.getAlias() );
            for( boolean found = true; found; )
            {
                found = false;
                for( JoinVO join : new ArrayList<>( joins ) )
                {
                    boolean first = joined.contains( join.getFirstTSName() );
                    boolean second = joined.contains( join.getSecondTSName() );
                    String condition = condition( join );
                    if( first && second )
                    {
                        where.add( condition );
                    }
                    else if( first || second )
                    {
                        String alias = first ? join.getSecondTSName() : join.getFirstTSName();
                        TableSourceVO other = null;
                        for( TableSourceVO table : tables )
                        {
                            other = table.getAlias().equals( alias ) ? table : other;
                        }
                        tables.remove( other );
                        joined.add( alias );
                        int type = join.getJoinType();
                        if( type == JoinVO.JOINTYPE_FULL_OUTER && fullJoin++ == rightJoin )
                        {
                            type = JoinVO.JOINTYPE_RIGHT_OUTER;
                            Link link = join.getLinks()[0];
                            where.add( sql( first ? link.getFirstField() : link.getSecondField() ) + " IS NULL" );
                        }
                        else if( type == JoinVO.JOINTYPE_FULL_OUTER )
                        {
                            type = JoinVO.JOINTYPE_LEFT_OUTER;
                        }
                        else if( second && type != JoinVO.JOINTYPE_INNER )
                        {
                            // the joined table is the first one of the join: left and right swap
                            type = 3 - type;
                        }
                        from.append( JOIN_TYPES[type] ).append( table( other ) ).append( " ON " ).append( condition );
                    }
                    else
                    {
                        continue;
                    }
                    joins.remove( join );
                    found = true;
                }
            }
        }
        return from.toString();
    }

    /**
     * @return the conditions of the filter: the expressions of a field joined with or, those marked so with and, and
     *         the fields joined with and, as in the filter's formula
     */
    private List<String> filter()
    {
        List<String> conditions = new ArrayList<>();
        FilterVO filter = (FilterVO)choices.get( PageType.Filter );
        if( filter == null )
        {
            return conditions;
        }
        for( VOList<Expr> group : filter.getFilter().getVOList() )
        {
            List<String> or = new ArrayList<>();
            for( Expr expr : group.getVOList() )
            {
                ( expr.getConcatOp() == 1 ? conditions : or ).add( condition( expr ) );
            }
            if( !or.isEmpty() )
            {
                conditions.add( "(" + String.join( " OR ", or ) + ")" );
            }
        }
        return conditions;
    }

    /**
     * @return the SQL condition of a filter expression
     */
    private static String condition( Expr expr )
    {
        String field = sql( expr.getField() );
        boolean string = expr.getField().getValueType() == FieldVO.STRING;
        String value1 = literal( expr.getField(), expr.getValue().getValue1() );
        switch( expr.getOp() )
        {
            case OP_EQUAL:
                if( !string || !"".equals( expr.getValue().getValue1() ) )
                {
                    return field + " = " + value1;
                }
                // an empty string: as is empty, like the formula
            case OP_NULL:
                return string ? "(" + field + " IS NULL OR " + field + " = '')" : field + " IS NULL";
            case OP_NOT_NULL:
                return string ? "LENGTH(" + field + ") > 0" : field + " IS NOT NULL";
            case OP_TRUE:
                return field + " = TRUE";
            case OP_FALSE:
                return field + " = FALSE";
            case OP_CONTAINS:
                return "LOCATE(" + value1 + ", " + field + ") > 0";
            case OP_CONTAINS_NOT:
                return "LOCATE(" + value1 + ", " + field + ") = 0";
            case OP_STARTS_WITH:
                return "LEFT(" + field + ", LENGTH(" + value1 + ")) = " + value1;
            case OP_STARTS_WITH_NOT:
                return "LEFT(" + field + ", LENGTH(" + value1 + ")) <> " + value1;
            case OP_ENDS_WITH:
                return "RIGHT(" + field + ", LENGTH(" + value1 + ")) = " + value1;
            case OP_ENDS_WITH_NOT:
                return "RIGHT(" + field + ", LENGTH(" + value1 + ")) <> " + value1;
            case OP_BETWEEN:
                return "(" + field + " >= " + value1 + " AND " + field + " <= "
                    + literal( expr.getField(), expr.getValue().getValue2() ) + ")";
            default:
                // the comparisons, with the same operators in SQL
                return field + " " + expr.getOp().eval() + " " + value1;
        }
    }

    /**
     * @return a filter value as SQL literal of the field's type
     */
    private static String literal( FieldVO field, Object value )
    {
        if( value instanceof Date )
        {
            switch( field.getValueType() )
            {
                case FieldVO.DATE:
                    return "DATE '" + new SimpleDateFormat( "yyyy-MM-dd" ).format( value ) + "'";
                case FieldVO.TIME:
                    return "TIME '" + new SimpleDateFormat( "HH:mm:ss" ).format( value ) + "'";
                default:
                    return "TIMESTAMP '" + new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( value ) + "'";
            }
        }
        if( value instanceof Number || value instanceof Boolean )
        {
            return value.toString();
        }
        return "'" + String.valueOf( value ).replace( "'", "''" ) + "'";
    }

    private static String condition( JoinVO join )
    {
        List<String> parts = new ArrayList<>();
        for( Link link : join.getLinks() )
        {
            parts.add( sql( link.getFirstField() ) + JOIN_OPS[link.getJoinOp()] + sql( link.getSecondField() ) );
        }
        return String.join( " AND ", parts );
    }

    private static String table( TableSourceVO table )
    {
        String name = ( table.getSchema() == null ? "" : SampleData.quote( table.getSchema() ) + '.' )
            + SampleData.quote( table.getName() );
        return name + ' ' + SampleData.quote( table.getAlias() );
    }

    /**
     * Runs the query and cuts the result into text pages.
     * @return the pages, at least one
     * @throws SQLException if the query fails
     */
    List<byte[]> render() throws SQLException
    {
        DocumentVO document = (DocumentVO)choices.get( PageType.Document );
        List<String> head = new ArrayList<>();
        head.add( title( document ) );
        if( document != null )
        {
            add( head, "Author: ", document.getAuthor() );
            add( head, "", document.getComment( locale ) );
            if( document.getDate() || document.getTime() )
            {
                DateFormat format = document.getDate() && document.getTime() ? DateFormat.getDateTimeInstance( DateFormat.MEDIUM,
                    DateFormat.MEDIUM, locale ) : document.getDate() ? DateFormat.getDateInstance( DateFormat.MEDIUM, locale )
                        : DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
                head.add( "Printed: " + format.format( new Date() ) );
            }
        }
        describeChoices( head );
        head.add( "" );

        boolean recordNumbers = document != null && document.getRecordNumber();
        List<String[]> rows = new ArrayList<>();
        String sql = getSql();
        if( sql != null )
        {
            try( Statement statement = data.getConnection().createStatement(); ResultSet rs = statement.executeQuery( sql ) )
            {
                while( rs.next() )
                {
                    String[] row = new String[columns.size() + groups.size()];
                    for( int i = 0; i < row.length; i++ )
                    {
                        Object value = rs.getObject( i + 1 );
                        row[i] = i < columns.size() ? format( value, columns.get( i ).getFormat() )
                            : period( value, groups.get( i - columns.size() ).getGroupingByTimePeriod() );
                    }
                    rows.add( row );
                }
            }
        }
        int[] widths = new int[columns.size()];
        String[] header = new String[columns.size()];
        for( int i = 0; i < widths.length; i++ )
        {
            header[i] = name( columns.get( i ).getField() );
            widths[i] = header[i].length();
            for( String[] row : rows )
            {
                widths[i] = Math.max( widths[i], row[i].length() );
            }
        }
        List<String> body = new ArrayList<>();
        String[] previous = null;
        for( int r = 0; r < rows.size(); r++ )
        {
            String[] row = rows.get( r );
            for( int g = 0; g < groups.size(); g++ )
            {
                int index = columns.size() + g;
                if( previous == null || !previous[index].equals( row[index] ) )
                {
                    previous = null; // all lower groups change too
                    body.add( "  ".repeat( g ) + name( groups.get( g ).getField() ) + ": " + row[index] );
                }
            }
            previous = row;
            body.add( ( recordNumbers ? String.format( "%5d  ", r + 1 ) : "" ) + line( row, widths ) );
        }
        String headerLine = ( recordNumbers ? "    #  " : "" ) + line( header, widths );
        return paginate( head, List.of( cut( headerLine ), "-".repeat( Math.min( headerLine.length(), layout.width ) ) ),
                         body, document != null && document.getPageNumber() );
    }

    /**
     * Cuts the lines into pages of the layout's size; the head only on the first page, the column header on each.
     */
    private List<byte[]> paginate( List<String> head, List<String> header, List<String> body, boolean pageNumbers )
    {
        List<List<String>> pages = new ArrayList<>();
        int next = 0;
        do
        {
            List<String> page = new ArrayList<>( pages.isEmpty() ? head : List.of() );
            page.addAll( header );
            int end = Math.min( body.size(), next + Math.max( 1, layout.lines - page.size() - ( pageNumbers ? 1 : 0 ) ) );
            page.addAll( body.subList( next, end ) );
            next = end;
            pages.add( page );
        }
        while( next < body.size() );
        List<byte[]> result = new ArrayList<>();
        for( List<String> page : pages )
        {
            if( pageNumbers )
            {
                page.add( "Page " + ( result.size() + 1 ) + " of " + pages.size() );
            }
            result.add( String.join( "\n", page ).getBytes( StandardCharsets.UTF_8 ) );
        }
        return result;
    }

    private String title( DocumentVO document )
    {
        String title = document == null ? null : document.getReportTitle( locale );
        if( title != null && !title.isEmpty() )
        {
            return title;
        }
        if( dataViewMode && choices.get( PageType.DataView ) != null )
        {
            return ( (DataViewVO)choices.get( PageType.DataView ) ).getName();
        }
        JoinListVO links = (JoinListVO)choices.get( PageType.VisualLinking );
        if( links == null )
        {
            return layout.name;
        }
        List<String> aliases = new ArrayList<>();
        for( TableSourceVO table : links.getTableSourceList() )
        {
            aliases.add( table.getAlias() );
        }
        return String.join( ", ", aliases );
    }

    /**
     * Adds the choices of filter, groups, summaries, chart, crosstab and mailing label as received.
     */
    private void describeChoices( List<String> head )
    {
        FilterVO filter = (FilterVO)choices.get( PageType.Filter );
        if( filter != null && filter.getSize() > 0 )
        {
            head.add( "Filter: " + filter.toFormulaString() );
        }
        if( !groups.isEmpty() )
        {
            head.add( "Groups: " + groups( groups ) );
        }
        List<SumVO> sums = list( choices.get( PageType.Summary ) );
        if( !sums.isEmpty() )
        {
            head.add( "Summaries: " + sums( sums ) );
        }
        ChartVO chart = (ChartVO)choices.get( PageType.Chart );
        if( chart != null && !chart.isEmpty() )
        {
            head.add( "Chart: " + chart.getChartType() + ( chart.isHorizontal() ? " horizontal" : "" ) + ", "
                + chart.getDatasetState()
                + ( chart.getCategory() == null ? "" : ", category " + groups( List.of( chart.getCategory() ) ) )
                + ( chart.getSeries() == null ? "" : ", series " + groups( List.of( chart.getSeries() ) ) ) + ", "
                + sums( chart.getSums() ) );
        }
        CrosstabVO crosstab = (CrosstabVO)choices.get( PageType.Crosstab );
        if( crosstab != null && crosstab.isValid() )
        {
            head.add( "Crosstab: rows " + groups( crosstab.getRows() ) + "; columns " + groups( crosstab.getColumns() ) + "; "
                + sums( crosstab.getSums() ) );
        }
        MailingLabelVO label = (MailingLabelVO)choices.get( PageType.MailingLabel );
        if( label != null )
        {
            head.add( "Mailing label: " + label.getName() + " " + label.getWidth() + " x " + label.getHeight() );
        }
    }

    private String groups( List<GroupVO> groups )
    {
        List<String> names = new ArrayList<>();
        for( GroupVO group : groups )
        {
            names.add( name( group.getField() ) + " (" + group.getSortOrder() + ")" );
        }
        return String.join( ", ", names );
    }

    private String sums( List<SumVO> sums )
    {
        List<String> names = new ArrayList<>();
        for( SumVO sum : sums )
        {
            names.add( sum.getName() != null ? sum.getName() : sum.getOperation() + " of " + name( sum.getFirstField() ) );
        }
        return String.join( ", ", names );
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends VO> List<T> list( VO vo )
    {
        List<T> list = vo == null ? null : ( (VOList<T>)vo ).getVOList();
        return list == null ? List.of() : list;
    }

    private static void add( List<String> lines, String label, String value )
    {
        if( value != null && !value.isEmpty() )
        {
            lines.add( label + value );
        }
    }

    /**
     * @return the alias of a data view's field, else the table and field name unless the field has an alias
     */
    private String name( FieldVO field )
    {
        return dataViewMode ? field.getAlias() : field.getFullName();
    }

    private String line( String[] cells, int[] widths )
    {
        StringBuilder line = new StringBuilder();
        for( int i = 0; i < widths.length; i++ )
        {
            line.append( i > 0 ? "  " : "" ).append( String.format( "%-" + Math.max( 1, widths[i] ) + "s", cells[i] ) );
        }
        return cut( line.toString().stripTrailing() );
    }

    private String cut( String line )
    {
        return line.length() > layout.width ? line.substring( 0, layout.width ) : line;
    }

    /**
     * @return the group value of a value: for a date or time, the start of its time period
     */
    private String period( Object value, GroupVO.TimePeriod period )
    {
        if( !( value instanceof Date ) )
        {
            return String.valueOf( value );
        }
        boolean time = value instanceof Time;
        LocalDateTime dateTime = time ? ( (Time)value ).toLocalTime().atDate( LocalDate.EPOCH )
            : new Timestamp( ( (Date)value ).getTime() ).toLocalDateTime();
        LocalDate date = dateTime.toLocalDate();
        String day = time ? "" : date + " ";
        switch( period )
        {
            case Second:
                return day + String.format( "%tT", dateTime );
            case Minute:
                return day + String.format( "%tR", dateTime );
            case Hour:
                return day + String.format( "%tH:00", dateTime );
            case AmPm:
                return day + ( dateTime.getHour() < 12 ? "AM" : "PM" );
            case Week:
            case TwoWeeks:
                LocalDate week = date.with( WeekFields.of( locale ).dayOfWeek(), 1 );
                boolean odd = period == GroupVO.TimePeriod.TwoWeeks && Math.floorMod( Math.floorDiv( week.toEpochDay(), 7 ), 2 ) == 1;
                return week.minusWeeks( odd ? 1 : 0 ).toString();
            case HalfMonth:
                return date.withDayOfMonth( date.getDayOfMonth() > 15 ? 16 : 1 ).toString();
            case Month:
                return date.toString().substring( 0, 7 );
            case Quarter:
                return date.getYear() + " Q" + ( ( date.getMonthValue() + 2 ) / 3 );
            case HalfYear:
                return date.getYear() + " H" + ( date.getMonthValue() > 6 ? 2 : 1 );
            case Year:
                return String.valueOf( date.getYear() );
            default:
                return date.toString();
        }
    }

    /**
     * Formats a value with the number or date format the user chose for its column.
     */
    private String format( Object value, int format )
    {
        if( value instanceof Number && FormattedFieldVO.isNumberFormat( format ) )
        {
            NumberFormat numberFormat = format >= FormattedFieldVO.NUMBER_FORMAT_PERCENT_INTEGER
                ? NumberFormat.getPercentInstance( locale )
                : format >= FormattedFieldVO.NUMBER_FORMAT_CURRENCY_INTEGER ? NumberFormat.getCurrencyInstance( locale )
                    : NumberFormat.getNumberInstance( locale );
            numberFormat.setMaximumFractionDigits( format % 2 == 0 ? 0 : 2 );
            return numberFormat.format( value );
        }
        if( value instanceof Date && FormattedFieldVO.isDateTimeFormat( format ) )
        {
            int style = ( format - FormattedFieldVO.DATETIME_FORMAT_LONG ) % 3 + DateFormat.LONG;
            return ( format < FormattedFieldVO.DATE_FORMAT_LONG ? DateFormat.getDateTimeInstance( style, style, locale )
                : DateFormat.getDateInstance( style, locale ) ).format( value );
        }
        return value instanceof BigDecimal ? ( (BigDecimal)value ).toPlainString() : value == null ? "" : value.toString();
    }
}
