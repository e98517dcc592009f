/*
 * Writes wizard pages and server responses to XML bytes and reads them back, the way client and
 * server exchange them, then compares the results with freshly built copies. Shared field
 * constants feed builders for the columns, the filter and a list of seven pages. The send and
 * answer helpers are the two directions of transport. The tests use them to check equality, what a
 * GetPage request leaves out, the filter formula, and viewer prompts carried in an error.
 */
package com.inet.adhoc.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.CSVPropsVO;
import com.inet.adhoc.base.model.ChartVO;
import com.inet.adhoc.base.model.ColumnVO;
import com.inet.adhoc.base.model.CrosstabProperties;
import com.inet.adhoc.base.model.CrosstabVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.FormattedFieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.SortVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.filter.Expr;
import com.inet.adhoc.base.model.filter.ExprValue;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.model.filter.Op;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.viewer.PromptData;
import com.inet.viewer.ViewerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Sends the pages of the wizard with every kind of VO through the XML of requests and responses, as client and server
 * exchange them.
 */
public class RequestResponseRoundTripTest
{
    /**
     * One field each of string, number and date type, so the pages cover all three value types.
     */
    private static final FieldVO NAME = new FieldVO( "Name", "Customers", FieldVO.STRING );

    private static final FieldVO AMOUNT = new FieldVO( "Amount", "Orders", FieldVO.NUMBER );

    private static final FieldVO DAY = new FieldVO( "Day", "Orders", FieldVO.DATE );

    private static final VOList<FieldVO> FIELDS = new VOList<FieldVO>( Arrays.asList( NAME, AMOUNT, DAY ) );

    /**
     * Builds one column and one descending sort on a field that is not a column; each call gives
     * new objects, so expected and sent values stay separate.
     */
    private static ColumnVO columns()
    {
        ColumnVO columns = new ColumnVO();
        columns.getColumns().add( new FormattedFieldVO( AMOUNT, -1 ) );
        columns.getSortFields().add( new SortVO( NAME, GroupVO.SortOrder.Descending ) );
        return columns;
    }

    /**
     * Adds the expressions in the order Name, Amount, Name, so the two Name expressions are not
     * next to each other; the formula test below relies on this.
     */
    private static FilterVO filter()
    {
        FilterVO filter = new FilterVO();
        filter.add( new Expr( NAME, Op.OP_STARTS_WITH, new ExprValue( "A" ) ) );
        filter.add( new Expr( AMOUNT, Op.OP_BETWEEN, new ExprValue( 1.0, 9.5 ) ) );
        filter.add( new Expr( NAME, Op.OP_EQUAL, new ExprValue( "Bob" ) ) );
        return filter;
    }

    /**
     * Builds one page per page type. The group and the sum are shared by the groups, summary,
     * chart and crosstab pages. The CSV page carries its own bytes, separator and encoding, with
     * no page data.
     */
    private static List<Page> pages()
    {
        GroupVO group = new GroupVO( DAY );
        SumVO sum = new SumVO( AMOUNT, Locale.ENGLISH, false );
        ChartVO chart = new ChartVO();
        chart.setCategory( group );
        chart.setSeries( new GroupVO( NAME ) );
        chart.getSums().add( sum );
        chart.setChartType( ChartVO.ChartType.Pie_3D );
        chart.setHorizontal( true );
        chart.setDatasetState( ChartVO.DatasetState.State_For_Two_Groups );
        CrosstabVO crosstab = new CrosstabVO();
        crosstab.getRows().add( group );
        crosstab.getColumns().add( new GroupVO( NAME ) );
        crosstab.getSums().add( sum );
        crosstab.setCrosstabProperties( CrosstabProperties.SUPPRESS_TOTALS, new CrosstabProperties( true, false ) );
        CSVPropsVO csv = new CSVPropsVO();
        // Two column names with one type code each; the first column has no pattern, and the
        // second has the pattern that the sample bytes below use.
        csv.setColumns( new String[] { "Name", "Day" }, new int[] { 11, 9 }, new String[][] { null, { "dd.MM.yyyy" } }, Locale.GERMAN );
        csv.setName( "people.csv" );
        csv.setCsvData( "Name;Day\nBob;01.02.2024\n".getBytes( StandardCharsets.UTF_8 ) );
        csv.setSeparator( ';' );
        csv.setEncoding( "UTF-8" );
        return Arrays.asList( new Page( PageType.Column, columns(), FIELDS ), new Page( PageType.Filter, filter(), FIELDS ),
                              new Page( PageType.Groups, new VOList<GroupVO>( Arrays.asList( group ) ), FIELDS ),
                              new Page( PageType.Summary, new VOList<SumVO>( Arrays.asList( sum ) ), FIELDS ),
                              new Page( PageType.Chart, chart, FIELDS ), new Page( PageType.Crosstab, crosstab, FIELDS ),
                              new Page( PageType.CSVData, csv, null ) );
    }

    /**
     * Builds a new map on each call, so the request under test and the expected one never share a
     * properties object.
     */
    private static HashMap<String, XMLSerializable> props()
    {
        HashMap<String, XMLSerializable> props = new HashMap<String, XMLSerializable>();
        props.put( "KEY_UPLOAD_LIMIT", new XMLSerializableString( "COMPLETE" ) );
        return props;
    }

    /** Client to server: written by the client, read like the server does. */
    private static Request send( Request request ) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AHBaseUtils.writeRequestToStream( request, out, Locale.ENGLISH );
        // The bytes from the client's writer are parsed into a new Request, so the equality checks
        // only what survives the XML.
        Request read = new Request();
        read.readXMLElement( AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder()
                                        .parse( new ByteArrayInputStream( out.toByteArray() ) ).getDocumentElement() );
        return read;
    }

    /** Server to client: written like the server does, read by the client. */
    private static IResponse answer( IResponse response ) throws Exception
    {
        // The response element goes into a blank document, which is transformed to bytes and
        // parsed by the reader the client uses.
        Document doc = AHBaseUtils.createBlankDocument();
        doc.appendChild( response.getXMLElement( doc, Locale.ENGLISH ) );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AHBaseUtils.transform( doc, new StreamResult( out ) );
        return AHBaseUtils.getResponseFromStream( new ByteArrayInputStream( out.toByteArray() ) );
    }

    @Test
    public void everyPageTravelsBothWays() throws Exception
    {
        // Two separate builds of the same pages, so anything that changes the sent objects during
        // writing cannot also change the expected ones.
        List<Page> expected = pages();
        List<Page> pages = pages();
        for( int i = 0; i < pages.size(); i++ )
        {
            // The page type name is the assertion message, so a failure names the page that did
            // not survive.
            String type = pages.get( i ).getPageType().name();
            // GetTableSourceDetails is a command whose page data reaches the server
            Request request = send( new Request( AHCommand.GetTableSourceDetails, pages.get( i ), props() ) );
            assertEquals( type, new Request( AHCommand.GetTableSourceDetails, expected.get( i ), props() ), request );
            // Carries every page type in the first list and Report plus the current type in the
            // second, so both lists make the trip too.
            Response response = new Response( Arrays.asList( PageType.values() ), pages.get( i ),
                                               Arrays.asList( PageType.Report, pages.get( i ).getPageType() ), props() );
            assertEquals( type, response, answer( response ) );
        }
    }

    @Test
    public void pageDataIsNotSentWhereTheServerHasIt() throws Exception
    {
        // After sending, the GetPage request has no page data, but the user's choices still equal
        // a freshly built ColumnVO.
        Page sent = send( new Request( AHCommand.GetPage, new Page( PageType.Column, columns(), FIELDS ), props() ) ).getCurrentPage();
        assertNull( sent.getPageData() );
        assertEquals( columns(), sent.getUserChoices() );
    }

    @Test
    public void filterFormulaOrsExpressionsOfOneFieldAndAndsTheFields() throws Exception
    {
        Request request = send( new Request( AHCommand.GetPage, new Page( PageType.Filter, filter(), null ), props() ) );
        // Both Name expressions end up in one or-group, even though the amount range was added
        // between them; the between becomes two inclusive bounds joined by and.
        assertEquals( "(instr({Customers.Name}, \"A\") = 1 or {Customers.Name} = \"Bob\")"
                      + " and ({Orders.Amount} >= 1.0 and {Orders.Amount} <= 9.5)",
                      ( (FilterVO)request.getCurrentPage().getUserChoices() ).toFormulaString() );
    }

    @Test
    public void promptsOfAViewerErrorReachTheClient() throws Exception
    {
        // Only the chosen value is checked after the trip; it must come back as 2024.
        PromptData prompt = new PromptData( "Year", "", "", new String[] { "2024" }, new String[0], 6, true, false, false, true, false, false, "", null, null );
        // The prompt travels inside the viewer exception of an error response and is read back
        // through ResponseException.create.
        ErrorResponse error = new ErrorResponse( new Request( AHCommand.Preview, null, props() ), new ViewerException( new PromptData[] { prompt } ) );
        ViewerException read = ResponseException.create( answer( error ) ).getViewerException();
        assertEquals( "2024", read.getPrompts()[0].getChosenValue() );
    }

    @Test
    public void requestsWithoutPropertiesCompare()
    {
        // Requests with no properties compare equal, while a properties map alone makes two
        // otherwise empty requests differ.
        assertEquals( new Request(), new Request() );
        assertNotEquals( new Request(), new Request( null, null, props() ) );
    }
}
