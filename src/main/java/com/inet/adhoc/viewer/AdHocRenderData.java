/*
 * Implements the viewer's RenderData by forwarding most calls to an AdHocRenderDataCommunicator as
 * named commands, with arguments wrapped in XML-serializable values and results returned as int,
 * boolean or byte arrays. The report title is kept only in this object, and a local Properties map
 * mirrors export and report settings. Every ResponseException from the communicator passes through
 * toWrapException, so callers get a WrapException carrying the embedded ViewerException when there
 * is one. getCopy builds an independent instance with its own communicator and a copy of the local
 * state.
 */
package com.inet.adhoc.viewer;

import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableProperties;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ResponseException;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.util.Properties;

/**
 * @see RenderData
 */
public class AdHocRenderData implements RenderData
{
    /**
     * Each instance owns one communicator; getCopy asks it for a fresh one instead of sharing it
     * between copies.
     */
    private final AdHocRenderDataCommunicator communicator;

    /**
     * Held only here and never sent through the communicator; it stays null until setReportTitle
     * is called.
     */
    private String reportTitle;

    /**
     * Local mirror of settings, read by getReportProperty and getProperties without any remote
     * call. getExportChunkCount replaces its whole contents, and setReportProperty adds to it.
     */
    private Properties properties = new Properties();

    /**
     * @param communicator communicator
     */
    public AdHocRenderData( AdHocRenderDataCommunicator communicator )
    {
        this.communicator = communicator;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#getCopy()
     */
    @Override
    public RenderData getCopy()
    {
        try
        {
            // The copy gets a separate Properties object filled by putAll, so a later
            // setReportProperty on one instance leaves the other's map unchanged.
            AdHocRenderData ret = new AdHocRenderData( this.communicator.getCopy() );
            ret.properties.putAll( this.properties );
            ret.reportTitle = reportTitle;
            return ret;
        }
        catch( ResponseException e )
        {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#getExportChunkCount(java.util.Properties)
     */
    @Override
    public int getExportChunkCount( Properties exportProperties ) throws ViewerException
    {
        // Clear before putAll so the map holds exactly the last export settings; keys set earlier
        // by setReportProperty are dropped. This happens before the remote call, so the local map
        // changes even if that call fails.
        this.properties.clear();
        this.properties.putAll( exportProperties );
        try
        {
            // The same properties are also sent to the communicator, wrapped as one XML argument,
            // and the int it returns is passed back unchanged.
            return this.communicator.getIntResult( "getExportChunkCount",
                                                   new XMLSerializableProperties( exportProperties ) );
        }
        catch( ResponseException e )
        {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#getFontData(int)
     */
    @Override
    public byte[] getFontData( int index )
    {
        try
        {
            // The index is turned into text by concatenation, for example 3 becomes "3", because
            // the XMLSerializableInteger here is built from a string.
            return this.communicator.getByteArrayResult( "getFontData", new XMLSerializableInteger( index + "" ) );
        }
        catch( ResponseException e )
        {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#getGroupTree()
     */
    @Override
    public byte[] getGroupTree() throws ViewerException
    {
        try
        {
            // Commands with no argument pass only their name to the communicator.
            return this.communicator.getByteArrayResult( "getGroupTree" );
        }
        catch( ResponseException e )
        {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#getNextExportChunk()
     */
    @Override
    public byte[] getNextExportChunk() throws ViewerException
    {
        try
        {
            return this.communicator.getByteArrayResult( "getNextExportChunk" );
        }
        catch( ResponseException e )
        {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#getPageCount()
     */
    @Override
    public int getPageCount() throws ViewerException
    {
        try
        {
            // Result is the communicator's int answer; no page count is cached locally, so each
            // call goes through the communicator again.
            return this.communicator.getIntResult( "getPageCount" );
        }
        catch( ResponseException e )
        {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#isPageLimitExceeded()
     */
    @Override
    public boolean isPageLimitExceeded() throws ViewerException
    {
        try
        {
            return this.communicator.getBooleanResult( "isPageLimitExceeded" );
        }
        catch( ResponseException e )
        {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#getPageData(int)
     */
    @Override
    public byte[] getPageData( int index ) throws ViewerException
    {
        try
        {
            // Same string conversion as in getFontData, applied to the page index.
            return this.communicator.getByteArrayResult( "getPageData", new XMLSerializableInteger( index + "" ) );
        }
        catch( ResponseException e )
        {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#getProperties()
     */
    @Override
    public Properties getProperties()
    {
        // Returns the live map, not a copy, so changes made by the caller affect later
        // getReportProperty results.
        return this.properties;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#getReportLocation()
     */
    @Override
    public String getReportLocation()
    {
        // Constant regardless of setReportLocation, which only forwards the location to the
        // communicator and stores nothing here.
        return "adhoc";
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#getReportProperty(java.lang.String)
     */
    @Override
    public String getReportProperty( String name )
    {
        // Answers from the local mirror only; a name never set or exported gives null.
        return this.properties.getProperty( name );
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#isPromptOnRefresh()
     */
    @Override
    public boolean isPromptOnRefresh()
    {
        try
        {
            return this.communicator.getBooleanResult( "isPromptOnRefresh" );
        }
        catch( ResponseException e )
        {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#refreshPageData(int)
     */
    @Override
    public byte[] refreshPageData( int pageNo ) throws ViewerException
    {
        try
        {
            // pageNo goes through the same text conversion before being sent as the single
            // argument.
            return this.communicator.getByteArrayResult( "refreshPageData", new XMLSerializableInteger( pageNo + "" ) );
        }
        catch( ResponseException e )
        {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#resetServerCacheTimeout()
     */
    @Override
    public void resetServerCacheTimeout()
    {
        try
        {
            // execute is used for commands whose result is not needed.
            this.communicator.execute( "resetServerCacheTimeout" );
        }
        catch( ResponseException e )
        {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#search(java.lang.String, int, int)
     */
    @Override
    public byte[] search( String text, int startPage, int flags )
    {
        try
        {
            // The three arguments are sent in the order text, start page, flags, with both ints
            // converted to strings first.
            return this.communicator.getByteArrayResult( "search",
                                                         new XMLSerializableString( text ),
                                                         new XMLSerializableInteger( startPage + "" ),
                                                         new XMLSerializableInteger( flags + "" ) );
        }
        catch( ResponseException e )
        {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#setPromptOnRefresh(boolean)
     */
    @Override
    public void setPromptOnRefresh( boolean refresh )
    {
        try
        {
            // The boolean becomes "true" or "false" before wrapping.
            this.communicator.execute( "setPromptOnRefresh", new XMLSerializableBoolean( refresh + "" ) );
        }
        catch( ResponseException e )
        {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#setReportLocation(java.lang.String)
     */
    @Override
    public void setReportLocation( String fileURL )
    {
        try
        {
            this.communicator.execute( "setReportLocation", new XMLSerializableString( fileURL ) );
        }
        catch( ResponseException e )
        {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#setReportProperty(java.lang.String, java.lang.String)
     */
    @Override
    public void setReportProperty( String field, String value )
    {
        // The local map is updated before the remote call, so a failed call still leaves the new
        // value here. Properties rejects a null field or value with a NullPointerException, which
        // then happens before anything is sent.
        this.properties.setProperty( field, value );
        try
        {
            this.communicator.execute( "setReportProperty", new XMLSerializableString( field ),
                                       new XMLSerializableString( value ) );
        }
        catch( ResponseException e )
        {
            throw toWrapException( e );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#setReportTitle(java.lang.String)
     */
    @Override
    public void setReportTitle( String title )
    {
        // Only stored locally; no command is sent for the title.
        this.reportTitle = title;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#getReportTitle()
     */
    @Override
    public String getReportTitle()
    {
        return this.reportTitle;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.viewer.RenderData#stop()
     */
    @Override
    public void stop()
    {
        try
        {
            // Stop is forwarded as a plain command; any failure surfaces as a WrapException like
            // the other calls.
            this.communicator.execute( "stop" );
        }
        catch( ResponseException e )
        {
            throw toWrapException( e );
        }
    }

    /**
     * Returned rather than thrown so each caller can write throw toWrapException(e), which also
     * ends methods that must return a value. Because methods such as getFontData declare no
     * checked exceptions yet throw this, WrapException must be unchecked.
     */
    private WrapException toWrapException( ResponseException e )
    {
        ViewerException viewerException = e.getViewerException();
        // When the response carries a ViewerException, wrap that one so the caller sees the viewer
        // error itself; otherwise wrap the ResponseException.
        if( viewerException != null )
        {
            return new WrapException( viewerException );
        }
        else
        {
            return new WrapException( e );
        }
    }

}
