package com.inet.adhoc.io;

import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.List;
import java.util.Locale;

/**
 * Creates the requests of the wizard.
 */
public interface IRequestFactory
{
    /**
     * @param userLocale the client locale, or null for the default locale
     * @return the request that starts the conversation
     */
    IRequest createInitRequest( Locale userLocale );

    /**
     * @param currentPageType the type of the page that is left
     * @param requestedPageType the type of the requested page
     * @param userChoices the user choices of the page that is left
     * @param preview if a preview is requested
     * @return the request
     */
    IRequest createPageRequest( PageType currentPageType, PageType requestedPageType, VO userChoices, boolean preview );

    /**
     * @param tableSource the table source to get the details for
     * @param tableSourceList the table sources of the datasource
     * @return the request
     */
    IRequest createTablesourceDetailRequest( TableSourceVO tableSource, List<TableSourceVO> tableSourceList );

    /**
     * @param methodName the method of the render data to call on the server
     * @param sessionId the id of the render data
     * @param values the parameters of the method
     * @return the request
     */
    IRequest createViewerRequest( String methodName, int sessionId, XMLSerializable... values );

    /**
     * @return the request for the updated list of datasources
     */
    IRequest createUpdateDatsourcesRequest();

    /**
     * @param requestedPageType the page to reload
     * @return the request
     */
    IRequest createReloadRequest( PageType requestedPageType );
}
