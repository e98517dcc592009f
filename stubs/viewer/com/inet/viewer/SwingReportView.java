package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Font;
import java.nio.charset.StandardCharsets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

/**
 * Stand-in for the i-net report viewer library's <code>SwingReportView</code>: loads the pages of its
 * {@link RenderData} in a background thread and shows the bytes of each page as UTF-8 text, one page after another.
 * Fires the property "LoadingStatus" (Integer 0 or 1 while loading, 2 when done, -1 after an error or a cancel).
 */
public class SwingReportView extends JPanel implements ReportView
{
    private final RenderData renderData;

    private final JTextArea textArea = new JTextArea();

    private final SwingStatusBar statusBar = new SwingStatusBar();

    private volatile Thread loader;

    private int loadingStatus;

    /**
     * Creates a view; the pages are loaded with {@link #refresh()}.
     * 
     * @param renderData the source of the pages
     */
    public SwingReportView( RenderData renderData )
    {
        super( new BorderLayout() );
        this.renderData = renderData;
        textArea.setEditable( false );
        textArea.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );
        ( (DefaultCaret)textArea.getCaret() ).setUpdatePolicy( DefaultCaret.NEVER_UPDATE );
        add( new JScrollPane( textArea ), BorderLayout.CENTER );
        add( statusBar, BorderLayout.SOUTH );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized int getLoadingStatus()
    {
        return loadingStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RenderData getReportData()
    {
        return renderData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SwingStatusBar getStatusBar()
    {
        return statusBar;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh()
    {
        textArea.setText( "" );
        Thread thread = new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                load();
            }
        }, "SwingReportView loader" );
        thread.setDaemon( true );
        loader = thread;
        thread.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel()
    {
        synchronized( this )
        {
            setLoadingStatus( loader, -1 );
            loader = null;
        }
        renderData.stop();
    }

    /**
     * Loads all pages; runs in the loader thread.
     */
    private void load()
    {
        Thread self = Thread.currentThread();
        try
        {
            setLoadingStatus( self, 0 );
            int count = renderData.getPageCount();
            setLoadingStatus( self, 1 );
            for( int i = 1; i <= count && loader == self; i++ )
            {
                // This stub turns the page bytes into UTF-8 text and appends them one after
                // another; the library's view draws each rendered page instead of showing its
                // bytes.
                String page = new String( renderData.getPageData( i ), StandardCharsets.UTF_8 );
                show( self, "--- " + i + " / " + count + " ---\n" + page + "\n" );
            }
            setLoadingStatus( self, 2 );
        }
        catch( RuntimeException e )
        {
            show( self, e.toString() + "\n" );
            setLoadingStatus( self, -1 );
        }
    }

    /**
     * Appends text to the shown pages if the thread still loads for this view.
     * 
     * @param self the loader thread
     * @param text the text to append
     */
    private void show( final Thread self, final String text )
    {
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                if( loader == self )
                {
                    textArea.append( text );
                }
            }
        } );
    }

    /**
     * Sets the loading status and fires its change if the thread still loads for this view.
     * 
     * @param self the loader thread
     * @param status the new status
     */
    private synchronized void setLoadingStatus( Thread self, final int status )
    {
        if( loader == self )
        {
            final int old = loadingStatus;
            loadingStatus = status;
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    firePropertyChange( "LoadingStatus", old, status );
                }
            } );
        }
    }
}
