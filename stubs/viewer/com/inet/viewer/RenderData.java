package com.inet.viewer;

import java.util.Properties;

/**
 * Stand-in for the i-net report viewer library's <code>RenderData</code>: the source of a report's pages for a report
 * view. Page numbers start at 1.
 */
public interface RenderData
{
    /**
     * @return a copy of this render data for a new report view
     */
    RenderData getCopy();

    /**
     * @param exportProperties the export format and its settings
     * @return the count of chunks the export has
     * @throws ViewerException if the export fails
     */
    int getExportChunkCount( Properties exportProperties ) throws ViewerException;

    /**
     * @param index the index of the font
     * @return the data of the font
     */
    byte[] getFontData( int index );

    /**
     * @return the group tree of the report
     * @throws ViewerException if the report fails
     */
    byte[] getGroupTree() throws ViewerException;

    /**
     * @return the next chunk of the export
     * @throws ViewerException if the export fails
     */
    byte[] getNextExportChunk() throws ViewerException;

    /**
     * @return the count of pages of the report
     * @throws ViewerException if the report fails
     */
    int getPageCount() throws ViewerException;

    /**
     * @return true if the report has more pages than the server allows
     * @throws ViewerException if the report fails
     */
    boolean isPageLimitExceeded() throws ViewerException;

    /**
     * @param index the page number, starting at 1
     * @return the data of the page
     * @throws ViewerException if the report fails
     */
    byte[] getPageData( int index ) throws ViewerException;

    /**
     * @return the properties of the report
     */
    Properties getProperties();

    /**
     * @return the location of the report
     */
    String getReportLocation();

    /**
     * @param name the name of the property
     * @return the value of the property
     */
    String getReportProperty( String name );

    /**
     * @return true if the user is prompted on every refresh
     */
    boolean isPromptOnRefresh();

    /**
     * @param pageNo the page number, starting at 1
     * @return the data of the page after a new rendering
     * @throws ViewerException if the report fails
     */
    byte[] refreshPageData( int pageNo ) throws ViewerException;

    /**
     * Keeps the report in the server's cache.
     */
    void resetServerCacheTimeout();

    /**
     * @param text the text to find
     * @param startPage the page to start with
     * @param flags the search options
     * @return the hits
     */
    byte[] search( String text, int startPage, int flags );

    /**
     * @param refresh true if the user is prompted on every refresh
     */
    void setPromptOnRefresh( boolean refresh );

    /**
     * @param fileURL the location of the report
     */
    void setReportLocation( String fileURL );

    /**
     * @param field the name of the property
     * @param value the value of the property
     */
    void setReportProperty( String field, String value );

    /**
     * @param title the title of the report
     */
    void setReportTitle( String title );

    /**
     * @return the title of the report
     */
    String getReportTitle();

    /**
     * Stops the rendering of the report.
     */
    void stop();
}
