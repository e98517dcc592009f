package com.inet.adhoc.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.CSVPropsVO;
import com.inet.adhoc.base.model.ColumnVO;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.DatabaseEntryPath;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.FormattedFieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.ReportInfoVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.model.ReportTypesMapVO;
import com.inet.adhoc.base.model.SortVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.client.AHRemoteConnector;
import com.inet.adhoc.client.csv.CsvParser;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.adhoc.io.RequestFactory;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.viewer.AdHocRenderData;
import com.inet.adhoc.viewer.AdHocRenderDataCommunicatorImpl;
import com.inet.viewer.ViewerException;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the report server stand-in through the client's own connector and request factory, as the wizard does.
 */
public class StandInServerTest
{
    private static final RequestFactory FACTORY = new RequestFactory();

    private static StandInServer server;

    private static AHRemoteConnector connector;

    @BeforeClass
    public static void start() throws Exception
    {
        CookieHandler.setDefault( new CookieManager() );
        int port;
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        server = new StandInServer( port, null );
        connector = new AHRemoteConnector( new URL( "http://localhost:" + port + "/" ), "test" );
    }

    @AfterClass
    public static void stop()
    {
        server.stop();
    }

    @Before
    public void init() throws ResponseException
    {
        send( FACTORY.createInitRequest( Locale.US ) );
    }

    private static IResponse send( IRequest request ) throws ResponseException
    {
        return connector.handleRequest( request, false );
    }

    private static Page page( PageType current, VO choices, PageType requested ) throws ResponseException
    {
        return send( FACTORY.createPageRequest( current, requested, choices, false ) ).getCurrentPage();
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends VO> List<T> list( VO vo )
    {
        return ( (VOList<T>)vo ).getVOList();
    }

    private static FieldVO field( List<FieldVO> fields, String name )
    {
        return fields.stream().filter( f -> f.getName().equals( name ) ).findFirst().get();
    }

    private static ColumnVO columns( List<FieldVO> fields, String sortDescending, String... names )
    {
        ColumnVO columns = new ColumnVO();
        columns.setColumns( Arrays.stream( names ).map( n -> new FormattedFieldVO( field( fields, n ), -1 ) )
            .collect( Collectors.toList() ) );
        SortVO sort = new SortVO( field( fields, sortDescending ), GroupVO.SortOrder.Descending );
        columns.setSortFields( new ArrayList<>( List.of( sort ) ) );
        return columns;
    }

    /** chooses layout 0 and the data view, answers the fields of the Column page */
    private static List<FieldVO> chooseDataView( String name ) throws ResponseException
    {
        List<DataViewVO> views = list( page( PageType.Report, new NumberVO( 0 ), PageType.DataView ).getPageData() );
        DataViewVO view = views.stream().filter( v -> v.getName().equals( name ) ).findFirst().get();
        return list( page( PageType.DataView, view, PageType.Column ).getPageData() );
    }

    /** chooses layout 0 and the datasource, answers the page data of the VisualLinking page */
    private static DatabaseVO chooseDatasource() throws ResponseException
    {
        VO datasource = list( page( PageType.Report, new NumberVO( 0 ), PageType.Datasource ).getPageData() ).get( 0 );
        return (DatabaseVO)page( PageType.Datasource, datasource, PageType.VisualLinking ).getPageData();
    }

    /** presses Show on the given page and answers the rows of the only preview page, spaces collapsed */
    private static List<String> show( PageType current, VO choices ) throws ResponseException
    {
        IResponse response = send( FACTORY.createPageRequest( current, current, choices, true ) );
        assertEquals( "none", ( (XMLSerializableString)response.getProperties().get( "KEY_WARNING" ) ).getValue() );
        AdHocRenderData renderData = new AdHocRenderData( new AdHocRenderDataCommunicatorImpl( connector, FACTORY ) );
        assertEquals( 1, renderData.getPageCount() );
        String page = new String( renderData.getPageData( 1 ), StandardCharsets.UTF_8 );
        List<String> lines = Arrays.asList( page.substring( page.indexOf( "\n---" ) ).split( "\n" ) );
        return lines.subList( 2, lines.size() ).stream().map( l -> l.replaceAll( "\\s+", " " ) ).collect( Collectors.toList() );
    }

    private static Request request( AHCommand command, Page page, String... keyValues )
    {
        HashMap<String, XMLSerializable> props = new HashMap<>();
        for( int i = 0; i < keyValues.length; i += 2 )
        {
            props.put( keyValues[i], new XMLSerializableString( keyValues[i + 1] ) );
        }
        return new Request( command, page, props );
    }

    /**
     * Init answers the report page with the server's layouts, all pages available and only the report page enabled.
     */
    @Test
    public void initAnswersReportPageWithLayouts() throws ResponseException
    {
        IResponse response = send( FACTORY.createInitRequest( Locale.US ) );
        ReportTypesMapVO types = (ReportTypesMapVO)response.getCurrentPage().getPageData();
        assertEquals( "[List, Compact list]", types.getReportTypesMap().get( "Layouts" ).stream()
            .map( ReportTypeVO::getName ).collect( Collectors.toList() ).toString() );
        assertEquals( 12, response.getAvailablePageTypes().size() );
        assertEquals( List.of( PageType.Report ), response.getEnabledPageTypes() );
    }

    /**
     * The column page offers the fields of the chosen data view, typed from the database.
     */
    @Test
    public void dataViewGivesColumnPageItsFields() throws ResponseException
    {
        List<FieldVO> fields = chooseDataView( "CustomerOrders" );
        assertEquals( "[Customer, City, OrderID, OrderDate, Product, Category, Quantity, Amount]",
                      fields.stream().map( FieldVO::getName ).collect( Collectors.toList() ).toString() );
        assertEquals( FieldVO.CURRENCY, field( fields, "Amount" ).getValueType() );
    }

    /**
     * The linking page lists the tables and views; the details of a table come with the fields under its alias.
     */
    @Test
    public void visualLinkingListsTablesAndDetails() throws ResponseException
    {
        DatabaseVO database = chooseDatasource();
        assertEquals( "[CustomerOrders, Customers, OrderItems, Orders, Products]", database.getTableSourceList().stream()
            .map( TableSourceVO::getName ).sorted().collect( Collectors.toList() ).toString() );

        TableSourceVO buyers = new TableSourceVO( TableSourceVO.TABLE, database.getDatasourceName(),
                                                  new DatabaseEntryPath( null, "PUBLIC", "Customers" ) );
        buyers.setAlias( "Buyers" );
        Page details = send( FACTORY.createTablesourceDetailRequest( buyers, database.getTableSourceList() ) ).getCurrentPage();
        List<FieldVO> fields = ( (JoinListVO)details.getUserChoices() ).getTableSourceList().get( 0 ).getFieldList();
        assertEquals( "[Buyers.CustomerID, Buyers.Name, Buyers.City, Buyers.Country, Buyers.Since]",
                      fields.stream().map( FieldVO::getCCName ).collect( Collectors.toList() ).toString() );
    }

    /**
     * Show renders the chosen columns of the data view, grouped and then sorted as chosen.
     */
    @Test
    public void showRendersChosenColumnsGroupedAndSorted() throws ResponseException
    {
        List<FieldVO> fields = chooseDataView( "CustomerOrders" );
        page( PageType.Column, columns( fields, "Quantity", "Customer", "Product", "Quantity" ), PageType.Groups );
        List<String> rows = show( PageType.Groups, new VOList<>( List.of( new GroupVO( field( fields, "City" ) ) ) ) );
        assertEquals( List.of( "City: Berlin", "Alfred Meyer Green Tea 10", "Alfred Meyer Dark Chocolate 4",
                               "Alfred Meyer Honey 3", "Emil Novak Olive Oil 2" ), rows.subList( 0, 5 ) );
        assertEquals( List.of( "City: London", "Dana Scott Dark Chocolate 12", "City: Madrid", "Carlos Ruiz Green Tea 6",
                               "City: Oslo", "Berta Olsen Espresso Beans 2" ), rows.subList( 7, 13 ) );
    }

    /**
     * Linked tables are joined along the chosen join.
     */
    @Test
    public void showJoinsLinkedTables() throws ResponseException
    {
        JoinListVO links = new JoinListVO();
        chooseDatasource().getTableSourceList().stream()
            .filter( t -> t.getName().equals( "Customers" ) || t.getName().equals( "Orders" ) ).forEach( links::addTableSource );
        FieldVO customer = field( links.getTablesource( "Customers" ).getFieldList(), "CustomerID" );
        FieldVO order = field( links.getTablesource( "Orders" ).getFieldList(), "CustomerID" );
        links.addJoin( new JoinVO( order, customer, JoinVO.JOINTYPE_INNER, JoinVO.JOINOP_EQUALS ) );
        List<FieldVO> fields = list( page( PageType.VisualLinking, links, PageType.Column ).getPageData() );
        assertEquals( List.of( "Emil Novak 106", "Dana Scott 105", "Carlos Ruiz 104", "Alfred Meyer 103", "Berta Olsen 102",
                               "Alfred Meyer 101" ), show( PageType.Column, columns( fields, "OrderID", "Name", "OrderID" ) ) );
    }

    /**
     * An uploaded CSV file becomes a chosen data view with typed columns and without its header line.
     */
    @Test
    public void uploadedCsvBecomesDataView() throws ResponseException
    {
        byte[] file = "Fruit,Weight\nApple,120\nBanana,95\nCherry,8\n".getBytes( StandardCharsets.UTF_8 );
        CSVPropsVO csv = CsvParser.createProps( "fruit.csv", file, "UTF-8", (char)0 );
        Page page = send( request( AHCommand.DataUpload, new Page( PageType.CSVData, csv, null ), "KEY_UPLOAD_LIMIT",
                                   AHConstants.UploadStatus.COMPLETE.name() ) ).getCurrentPage();
        assertEquals( "fruit", ( (DataViewVO)page.getUserChoices() ).getName() );
        List<FieldVO> fields = list( page( PageType.DataView, page.getUserChoices(), PageType.Column ).getPageData() );
        assertEquals( List.of( "Apple 120", "Banana 95", "Cherry 8" ),
                      show( PageType.Column, columns( fields, "Weight", "Fruit", "Weight" ) ) );
    }

    private static IRequest storeRequest()
    {
        Request request = request( AHCommand.StoreSettings, null, "KEY_STORE_NAME", "Mine" );
        request.getProperties().put( "KEY_STORE_OVERWRITE", new XMLSerializableBoolean( false ) );
        return request;
    }

    private static ArrayList<ReportTypeVO> storedReports() throws ResponseException
    {
        Page report = send( FACTORY.createReloadRequest( PageType.Report ) ).getCurrentPage();
        return ( (ReportTypesMapVO)report.getPageData() ).getReportTypesMap().get( "Stored reports" );
    }

    /**
     * Stored settings are listed on the report page, refused a second time under the same name, restored when chosen
     * and removed.
     */
    @Test
    public void storedSettingsAreListedRestoredAndRemoved() throws ResponseException
    {
        chooseDataView( "CustomerOrders" );
        send( storeRequest() );
        assertThrows( ResponseException.class, () -> send( storeRequest() ) );
        ReportTypeVO stored = storedReports().get( 0 );
        assertEquals( "Mine", stored.getName() );
        assertEquals( AHConstants.LayoutType.STORED, AHConstants.LayoutType.getType( stored.getId() ) );

        init();
        Page dataView = page( PageType.Report, new NumberVO( stored.getId() ), PageType.DataView );
        assertEquals( "CustomerOrders", ( (DataViewVO)dataView.getUserChoices() ).getName() );

        send( request( AHCommand.RemoveSettings, new Page( PageType.Report, new NumberVO( stored.getId() ), null ) ) );
        assertNull( storedReports() );
    }

    /**
     * The dump of ReportInfo brings the choices back with LoadDump.
     */
    @Test
    public void reportInfoIsLoadedBack() throws ResponseException
    {
        ColumnVO columns = columns( chooseDataView( "CustomerOrders" ), "Amount", "Product", "Amount" );
        page( PageType.Column, columns, PageType.Column );
        IResponse info = send( new Request( AHCommand.ReportInfo, new Page( PageType.CSVData, null, null ), null ) );
        byte[] dump = ( (ReportInfoVO)info.getCurrentPage().getUserChoices() ).getZippedXmlData();

        init();
        IRequest reload = FACTORY.createReloadRequest( PageType.Column );
        assertFalse( columns.equals( send( reload ).getCurrentPage().getUserChoices() ) );
        send( new Request( AHCommand.LoadDump, new Page( PageType.ReportInfo, null, new ReportInfoVO( dump, "dump" ) ), null ) );
        assertTrue( columns.equals( send( reload ).getCurrentPage().getUserChoices() ) );
    }

    /**
     * A page the report doesn't have is answered as an error, which the viewer gets as exception.
     */
    @Test
    public void missingPageIsAnsweredAsError() throws ResponseException
    {
        show( PageType.Column, columns( chooseDataView( "CustomerOrders" ), "Amount", "Product" ) );
        AdHocRenderData renderData = new AdHocRenderData( new AdHocRenderDataCommunicatorImpl( connector, FACTORY ) );
        assertThrows( ViewerException.class, () -> renderData.getPageData( 2 ) );
    }
}
