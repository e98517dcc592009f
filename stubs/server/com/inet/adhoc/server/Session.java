/*
 * Keeps one client's wizard state in a map from page type to the user's choices, together with the
 * chosen layout id, the data-view or linked-tables mode and the rendered preview pages, and
 * answers each protocol command in handle. Commands that carry a page first pass its choices
 * through store, which clears the field pages' choices when the mode switches or the chosen data
 * view changes, and restores a saved definition when a stored-settings id is chosen. page and
 * pageResponse then build the answer from those choices and the sample data. GetAvailablePages
 * renders the preview and points every render data id known at that moment to it, and Preview
 * answers the viewer's calls from those pages, returning an error while no preview exists.
 * definition and restore write and read the whole state as a zip holding one XML entry, which
 * backs stored settings, report info, engine creation and dump loading.
 */
package com.inet.adhoc.server;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.CSVPropsVO;
import com.inet.adhoc.base.model.ChartVO;
import com.inet.adhoc.base.model.ColumnVO;
import com.inet.adhoc.base.model.CrosstabVO;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.LayoutVO;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.ReportInfoVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.model.ReportTypesMapVO;
import com.inet.adhoc.base.model.SumPageDataVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageChecker;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableByteArray;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.adhoc.io.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the report server's state of one client: the user's choices per page, the chosen layout and the
 * rendered previews per render data id of the client's viewer. Answers each command of the protocol.
 */
class Session
{
    /** the wizard pages, in the order of the tool bar */
    private static final List<PageType> PAGES = new ArrayList<>( EnumSet.range( PageType.Report, PageType.Document ) );

    private static final EnumSet<PageType> FIELD_PAGES = EnumSet.range( PageType.Column, PageType.Crosstab );

    private final StandInServer server;

    private final SampleData data;

    private Locale locale = Locale.getDefault();

    private final Map<PageType, VO> choices = new EnumMap<>( PageType.class );

    private boolean dataViewMode;

    private int layout;

    private List<byte[]> preview;

    /** the pages shown per render data id of the client's viewer */
    private final Map<Integer, List<byte[]>> renders = new HashMap<>();

    /**
     * @param server the server with the database and the stored settings
     */
    Session( StandInServer server )
    {
        this.server = server;
        this.data = server.getData();
    }

    /**
     * @return the client's locale
     */
    Locale getLocale()
    {
        return locale;
    }

    /**
     * Answers a request.
     * @param request the request
     * @return the response
     * @throws Exception if the request fails; answered as error
     */
    IResponse handle( Request request ) throws Exception
    {
        Page page = request.getCurrentPage();
        HashMap<String, XMLSerializable> props = request.getProperties();
        switch( request.getCommand() )
        {
            case Init:
                choices.clear();
                dataViewMode = false;
                layout = 0;
                String[] clientLocale = string( props, "KEY_CLIENT_LOCALE" ).split( "_" );
                locale = new Locale( clientLocale[0], clientLocale.length > 1 ? clientLocale[1] : "" );
                return pageResponse( page( PageType.Report ), null );
            case GetPage:
                store( page.getPageType(), page.getUserChoices() );
                return pageResponse( page( requested( props ) ), null );
            case UpdatePage:
                return pageResponse( page( requested( props ) ), null );
            case GetAvailablePages:
                store( page.getPageType(), page.getUserChoices() );
                preview = renderer().render();
                for( Map.Entry<Integer, List<byte[]>> render : renders.entrySet() )
                {
                    render.setValue( preview );
                }
                return pageResponse( page( requested( props ) ), warning().name() );
            case GetTableSourceDetails:
                TableSourceVO table = ( (JoinListVO)page.getUserChoices() ).getTableSourceList().get( 0 );
                data.withFields( table, table.getAlias() );
                JoinListVO details = new JoinListVO();
                details.addTableSource( table );
                DatabaseVO database = new DatabaseVO( data.getDatasource().getName() );
                database.setTableSourceList( List.of( table ) );
                return pageResponse( new Page( PageType.VisualLinking, details, database ), null );
            case Preview:
                return preview( request );
            case DataUpload:
                String name = data.upload( (CSVPropsVO)page.getUserChoices() );
                store( PageType.DataView, data.getDataView( name ) );
                return pageResponse( page( PageType.DataView ), null );
            case StoreSettings:
                return storeSettings( request, string( props, "KEY_STORE_NAME" ),
                                      ( (XMLSerializableBoolean)props.get( "KEY_STORE_OVERWRITE" ) ).getValue() );
            case RemoveSettings:
                int id = ( (NumberVO)page.getUserChoices() ).getNumber().intValue();
                StandInServer.Stored removed = stored( id );
                if( removed == null )
                {
                    return new ErrorResponse( request, "There are no stored settings with id " + id + ".", false );
                }
                server.getStored().remove( removed.name );
                if( page.getUserChoices().equals( choices.get( PageType.Report ) ) )
                {
                    choices.remove( PageType.Report );
                }
                return new Response( null, null, null, ok() );
            case ReportInfo:
                ReportInfoVO info = new ReportInfoVO( definition(), "report" );
                return new Response( null, new Page( PageType.ReportInfo, info, null ), null, ok() );
            case LoadDump:
                restore( ( (ReportInfoVO)page.getPageData() ).getZippedXmlData() );
                return pageResponse( page( PageType.Report ), null );
            case CreateEngine:
                HashMap<String, XMLSerializable> engine = ok();
                engine.put( "KEY_ENGINE_DATA", new XMLSerializableByteArray( definition() ) );
                return new Response( null, null, null, engine );
            default:
                return new ErrorResponse( request, "The report server stand-in does not support " + request.getCommand() + ".",
                                          false );
        }
    }

    private static String string( HashMap<String, XMLSerializable> props, String key )
    {
        return ( (XMLSerializableString)props.get( key ) ).getValue();
    }

    private static PageType requested( HashMap<String, XMLSerializable> props )
    {
        return PageType.valueOf( string( props, "KEY_REQUEST_PAGE_TYPE" ) );
    }

    private static HashMap<String, XMLSerializable> ok()
    {
        HashMap<String, XMLSerializable> props = new HashMap<>();
        props.put( "KEY_RESPONSE", new XMLSerializableString( "VALUE_RESPONSE_OK" ) );
        return props;
    }

    /**
     * Stores the user's choices for a page. A changed data view or a switch between data view and linked tables drops
     * the choices made on the fields; choosing stored settings restores them.
     */
    private void store( PageType type, VO userChoices ) throws Exception
    {
        if( !PAGES.contains( type ) )
        {
            return;
        }
        if( type == PageType.Report && userChoices != null && !userChoices.equals( choices.get( type ) ) )
        {
            int id = ( (NumberVO)userChoices ).getNumber().intValue();
            if( AHConstants.LayoutType.getType( id ) == AHConstants.LayoutType.STORED )
            {
                StandInServer.Stored stored = stored( id );
                if( stored != null )
                {
                    restore( stored.definition );
                }
            }
            else
            {
                layout = id;
            }
        }
        if( ( type == PageType.DataView || type == PageType.VisualLinking ) && userChoices != null )
        {
            boolean viewMode = type == PageType.DataView;
            if( viewMode != dataViewMode || viewMode && !userChoices.equals( choices.get( type ) ) )
            {
                choices.keySet().removeAll( FIELD_PAGES );
            }
            else if( !viewMode )
            {
                // the fields of the tables that left the linking
                List<VO> removed = ( (JoinListVO)userChoices ).getRemovedElements( choices.get( type ) );
                for( PageType page : FIELD_PAGES )
                {
                    if( removed != null && choices.get( page ) instanceof IDiffConsumer )
                    {
                        ( (IDiffConsumer)choices.get( page ) ).notifyRemoval( removed );
                    }
                }
            }
            dataViewMode = viewMode;
        }
        if( userChoices == null )
        {
            choices.remove( type );
        }
        else
        {
            choices.put( type, userChoices );
        }
    }

    /**
     * @return the settings stored under the id, or null
     */
    private StandInServer.Stored stored( int id )
    {
        for( StandInServer.Stored stored : server.getStored().values() )
        {
            if( stored.id == id )
            {
                return stored;
            }
        }
        return null;
    }

    /**
     * @return the fields of the chosen data view, or of the linked tables
     */
    private List<FieldVO> fields() throws SQLException
    {
        List<FieldVO> fields = new ArrayList<>();
        DataViewVO view = (DataViewVO)choices.get( PageType.DataView );
        view = view == null ? null : data.getDataView( view.getName() );
        if( dataViewMode && view != null )
        {
            fields.addAll( view.getFields() );
        }
        else if( !dataViewMode && choices.get( PageType.VisualLinking ) != null )
        {
            for( TableSourceVO table : ( (JoinListVO)choices.get( PageType.VisualLinking ) ).getTableSourceList() )
            {
                fields.addAll( data.getFields( table.getSchema(), table.getName(), table.getAlias() ) );
            }
        }
        return fields;
    }

    /**
     * @return the page with the data the server offers for it and the user's earlier choices
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    private Page page( PageType type ) throws SQLException
    {
        VO pageData;
        switch( type )
        {
            case Report:
                pageData = reportTypes();
                break;
            case Datasource:
                pageData = new VOList<>( List.of( data.getDatasource() ) );
                break;
            case VisualLinking:
                pageData = data.getDatabase();
                break;
            case DataView:
                pageData = new VOList<>( data.getDataViews() );
                break;
            case Summary:
                SumPageDataVO sums = new SumPageDataVO();
                sums.setFields( fields() );
                VOList groups = (VOList)choices.get( PageType.Groups );
                sums.setGroups( groups == null ? null : groups.getVOList() );
                pageData = sums;
                break;
            case MailingLabel:
            case Document:
                pageData = null;
                break;
            default:
                pageData = new VOList<>( fields() );
        }
        VO userChoices = choices.get( type );
        if( type == PageType.Column && userChoices == null )
        {
            ColumnVO columns = new ColumnVO();
            columns.setColumnListEnabled( true );
            columns.setLayoutVO( new LayoutVO() );
            userChoices = columns;
        }
        return new Page( type, userChoices, pageData );
    }

    /**
     * @return the report page's entries: the layouts of the renderer and the stored settings
     */
    private ReportTypesMapVO reportTypes()
    {
        Map<String, ArrayList<ReportTypeVO>> map = new LinkedHashMap<>();
        ArrayList<ReportTypeVO> layouts = new ArrayList<>();
        for( Renderer.Layout entry : Renderer.LAYOUTS )
        {
            layouts.add( new ReportTypeVO( entry.id, null, entry.name ) );
        }
        map.put( "Layouts", layouts );
        ArrayList<ReportTypeVO> stored = new ArrayList<>();
        for( StandInServer.Stored entry : server.getStored().values() )
        {
            stored.add( new ReportTypeVO( entry.id, null, entry.name ) );
        }
        if( !stored.isEmpty() )
        {
            map.put( "Stored reports", stored );
        }
        ReportTypesMapVO types = new ReportTypesMapVO();
        types.setReportTypesMap( map );
        return types;
    }

    /**
     * @return a page response with all pages available, the pages enabled whose inputs are chosen, and the upload
     *         and data view flags
     */
    private Response pageResponse( Page page, String warning ) throws SQLException
    {
        EnumSet<PageType> enabled = EnumSet.of( PageType.Report );
        if( choices.get( PageType.Report ) != null )
        {
            enabled.add( PageType.Datasource );
            enabled.add( PageType.DataView );
            if( choices.get( PageType.Datasource ) != null )
            {
                enabled.add( PageType.VisualLinking );
            }
        }
        if( !fields().isEmpty() )
        {
            enabled.addAll( EnumSet.range( PageType.Column, PageType.Document ) );
        }
        HashMap<String, XMLSerializable> props = ok();
        props.put( "KEY_UPLOAD_LIMIT", new XMLSerializableString( AHConstants.UploadStatus.COMPLETE.name() ) );
        props.put( "KEY_DATAVIEW_MODE", new XMLSerializableBoolean( dataViewMode ) );
        if( warning != null )
        {
            props.put( "KEY_WARNING", new XMLSerializableString( warning ) );
        }
        return new Response( PAGES, page, new ArrayList<>( enabled ), props );
    }

    private Renderer renderer()
    {
        Renderer.Layout chosen = Renderer.LAYOUTS[0];
        for( Renderer.Layout entry : Renderer.LAYOUTS )
        {
            chosen = entry.id == layout ? entry : chosen;
        }
        return new Renderer( data, choices, dataViewMode, chosen, locale );
    }

    /**
     * @return the warning of the check before a preview
     */
    private PageChecker.WARNING warning()
    {
        ColumnVO columns = (ColumnVO)choices.get( PageType.Column );
        ChartVO chart = (ChartVO)choices.get( PageType.Chart );
        CrosstabVO crosstab = (CrosstabVO)choices.get( PageType.Crosstab );
        if( columns == null || columns.getColumns().isEmpty() )
        {
            return PageChecker.WARNING.noColumns;
        }
        if( chart != null && chart.getCategory() != null && chart.isEmpty() )
        {
            return PageChecker.WARNING.noChartSums;
        }
        if( crosstab != null && !( crosstab.getRows().isEmpty() && crosstab.getColumns().isEmpty() ) && !crosstab.isValid() )
        {
            return PageChecker.WARNING.noCrosstabSums;
        }
        return PageChecker.WARNING.none;
    }

    /**
     * Answers a method call of the client's viewer for one of its render data.
     */
    private IResponse preview( Request request )
    {
        HashMap<String, XMLSerializable> props = request.getProperties();
        int id = ( (XMLSerializableInteger)props.get( "KEY_VIEWER_RENDERDATA_ID" ) ).getValue();
        List<byte[]> pages = renders.get( id );
        if( pages == null )
        {
            if( preview == null )
            {
                return new ErrorResponse( request, "Unknown render data " + id + ": no report has been shown yet.", true );
            }
            pages = preview;
            renders.put( id, pages );
        }
        XMLSerializable param0 = props.get( "KEY_VIEWER_METHOD_PARAM0" );
        XMLSerializable result = null;
        switch( string( props, "KEY_VIEWER_METHOD_NAME" ) )
        {
            case "getPageCount":
                result = new XMLSerializableInteger( pages.size() );
                break;
            case "getPageData":
                int page = ( (XMLSerializableInteger)param0 ).getValue();
                if( page < 1 || page > pages.size() )
                {
                    return new ErrorResponse( request, "The report has no page " + page + ".", true );
                }
                result = new XMLSerializableByteArray( pages.get( page - 1 ) );
                break;
            case "stop":
                // the report is rendered completely while answering Show, so there is no running rendering to stop
                break;
            default:
                // no group tree, fonts, search or export in the text pages
        }
        HashMap<String, XMLSerializable> answer = ok();
        if( result != null )
        {
            answer.put( "KEY_VIEWER_METHOD_RETURN_VALUE", result );
        }
        return new Response( null, null, null, answer );
    }

    /**
     * Stores the session's choices under a name, listed on the report page.
     */
    private IResponse storeSettings( Request request, String name, boolean overwrite ) throws Exception
    {
        StandInServer.Stored old = server.getStored().get( name );
        if( old != null && !overwrite )
        {
            return new ErrorResponse( request, "Settings named \"" + name + "\" are stored already.", false );
        }
        int id = old != null ? old.id : server.nextStoredId();
        server.getStored().put( name, new StandInServer.Stored( id, name, definition() ) );
        return new Response( null, null, null, ok() );
    }

    /**
     * @return the report definition: the choices of all pages, the layout, the data mode and the query, as zipped XML
     */
    private byte[] definition() throws Exception
    {
        Document doc = AHBaseUtils.createBlankDocument();
        Element root = doc.createElement( "AdHocReport" );
        root.setAttribute( "layout", String.valueOf( layout ) );
        root.setAttribute( "dataViewMode", String.valueOf( dataViewMode ) );
        String sql = renderer().getSql();
        if( sql != null )
        {
            root.setAttribute( "sql", sql );
        }
        for( Map.Entry<PageType, VO> entry : choices.entrySet() )
        {
            root.appendChild( new Page( entry.getKey(), entry.getValue(), null ).getXMLElement( doc, locale ) );
        }
        doc.appendChild( root );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try( ZipOutputStream zip = new ZipOutputStream( out ) )
        {
            zip.putNextEntry( new ZipEntry( "report.xml" ) );
            AHBaseUtils.transform( doc, new StreamResult( zip ) );
        }
        return out.toByteArray();
    }

    /**
     * Restores the session's choices from a report definition.
     */
    private void restore( byte[] definition ) throws Exception
    {
        Element root;
        try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( definition ) ) )
        {
            zip.getNextEntry();
            root = AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder().parse( zip ).getDocumentElement();
        }
        choices.clear();
        layout = Integer.parseInt( root.getAttribute( "layout" ) );
        dataViewMode = Boolean.parseBoolean( root.getAttribute( "dataViewMode" ) );
        NodeList pages = root.getChildNodes();
        for( int i = 0; i < pages.getLength(); i++ )
        {
            Page page = new Page();
            page.readXMLElement( (Element)pages.item( i ) );
            choices.put( page.getPageType(), page.getUserChoices() );
        }
    }
}
