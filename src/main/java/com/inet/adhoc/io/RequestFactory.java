package com.inet.adhoc.io;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableString;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Factory to create the correct {@link Request} for every needed case.
 * 
 *
 */
public class RequestFactory implements IRequestFactory
{

    /**
     * Create the request to initialize the conversation. It is usually the first Request and the {@link Page} contains a
     * PageType.Report
     * 
     * @param userLocale the client locale, or null for the default locale
     * @return Request
     */
    public IRequest createInitRequest( Locale userLocale )
    {
        HashMap<String, XMLSerializable> props = new HashMap<String, XMLSerializable>();
        props.put( "KEY_REQUEST", new XMLSerializableString( "VALUE_REQUEST_PAGE" ) );
        props.put( "KEY_REQUEST_FIRST_PAGE", new XMLSerializableString( "true" ) );
        Locale locale = userLocale != null ? userLocale : Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();

        String localeString = language + "_" + country;

        props.put( "KEY_CLIENT_LOCALE", new XMLSerializableString( localeString ) );
        return new Request( AHCommand.Init, new Page( PageType.Report ), props );
    }

    /**
     * Constructs a {@link Request} to load another page.
     * 
     * @param currentPageType the PageType of the previously checked Page
     * @param requestedPageType the PageType which should be checked
     * @param userChoices current {@link VO}, which contain/represent all user inputs
     * @param preview if a preview is requested
     * @return {@link Request}
     */
    public IRequest createPageRequest( PageType currentPageType, PageType requestedPageType, VO userChoices,
            boolean preview )
    {
        HashMap<String, XMLSerializable> props = createPageParams( requestedPageType, preview );
        Page page = new Page( currentPageType );
        page.setUserChoices( userChoices );

        AHCommand command = preview ? AHCommand.GetAvailablePages : AHCommand.GetPage;
        return new Request( command, page, props );
    }

    /**
     * @param requestedPageType the PageType which should be checked
     * @param preview if a preview is requested
     * @return the properties map
     */
    private HashMap<String, XMLSerializable> createPageParams( PageType requestedPageType, boolean preview )
    {
        HashMap<String, XMLSerializable> props = new HashMap<String, XMLSerializable>();
        props.put( "KEY_REQUEST", new XMLSerializableString( preview ? "VALUE_REQUEST_PREVIEW" : "VALUE_REQUEST_PAGE" ) );
        props.put( "KEY_REQUEST_PAGE_TYPE", new XMLSerializableString( requestedPageType.name() ) );
        return props;
    }

    /**
     * create client request, to get detail information of a table
     */
    public IRequest createTablesourceDetailRequest( TableSourceVO tableSource, List<TableSourceVO> tableSourceList )
    {
        HashMap<String, XMLSerializable> props = new HashMap<String, XMLSerializable>();
        props.put( "KEY_REQUEST", new XMLSerializableString( "VALUE_REQUEST_PAGE" ) );
        DatabaseVO dbVO = new DatabaseVO( "" );
        dbVO.setTableSourceList( tableSourceList );
        Page requestPage = new Page( PageType.VisualLinking, null, dbVO );
        JoinListVO userChoices = new JoinListVO();
        userChoices.addTableSource( tableSource );
        requestPage.setUserChoices( userChoices );
        return new Request( AHCommand.GetTableSourceDetails, requestPage, props );
    }

    /**
     * create a IRequest
     */
    public IRequest createViewerRequest( String methodName, int sessionId, XMLSerializable... values )
    {
        HashMap<String, XMLSerializable> props = new HashMap<String, XMLSerializable>();
        props.put( "KEY_VIEWER_METHOD_NAME", new XMLSerializableString( methodName ) );
        props.put( "KEY_VIEWER_RENDERDATA_ID", new XMLSerializableInteger( sessionId + "" ) );
        if( values != null )
        {
            for( int i = 0; i < values.length; i++ )
            {
                props.put( "KEY_VIEWER_METHOD_PARAM"+i, values[i] );
            }
        }
        return new Request( AHCommand.Preview, null, props );
    }

    /**
     * create a IRequest
     */
    public IRequest createUpdateDatsourcesRequest()
    {
        HashMap<String, XMLSerializable> props = new HashMap<String, XMLSerializable>();
        return new Request( AHCommand.GetUpdatedDatasources, null, props );
    }

    /**
     * create a reload request for the given PageType.
     *
     * @param requestedPageType the PageType which should be checked
     * @return the reload request.
     */
    public IRequest createReloadRequest( PageType requestedPageType )
    {
        HashMap<String, XMLSerializable> props = createPageParams( requestedPageType, false );
        Page page = new Page( requestedPageType );
        return new Request(AHCommand.UpdatePage, page, props);
    }
}
