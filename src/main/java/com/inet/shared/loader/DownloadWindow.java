/*
 * Shows an undecorated splash frame with an image, a progress bar and one label per URL still
 * being loaded, each with its current load state. Loader threads report progress through the
 * listener callbacks, which record a state key per URL in a synchronized map. refreshStates then
 * copies that map and rebuilds the labels on the event dispatch thread. The volatile finished flag
 * ties everything together: once it is set, by allPreloadedFilesFinished or because another window
 * opened, each progress callback returns at once and queued UI tasks skip their work.
 */
package com.inet.shared.loader;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * A Window that shows the download state.
 */
public class DownloadWindow extends JFrame implements AsyncProgressListener
{

    /**
     * Runs once when the class loads, so the system look and feel is active before any component
     * of this window is built; if it cannot be set, the default look and feel stays.
     */
    static
    {
        try
        {
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        }
        catch( Exception e )
        {
            // ignore: no native L&F
        }
    }

    /**
     * Looked up by getMessage; a key that is not in the bundle is shown as the key wrapped in
     * dollar signs.
     */
    private ResourceBundle resourceBundle;

    private JProgressBar progressBar;

    private Icon splashIcon;

    private Icon loaderIcon;

    private JPanel labelPanel;

    /**
     * Maps each URL to a state key such as "downloading", which is appended to
     * "DownloadWindow.state." to find the label text. Insertion order sets the label order, and
     * every access synchronizes on the map itself because the callbacks come from loader threads.
     */
    private LinkedHashMap<URL, String> downloadStates;

    private JPanel splashPanel;

    /**
     * Volatile because it is written on both loader threads and the event dispatch thread and read
     * on both.
     */
    private volatile boolean finished;

    /**
     * Create a download window.
     *
     * @param splashImage window image
     * @param loaderImage image of the downloading icon.
     * @param frameImage frame icon
     */
    public DownloadWindow(Icon splashImage, Icon loaderImage, Image frameImage)
    {
        // getBundle throws MissingResourceException when the bundle cannot be found, so
        // construction then fails.
        resourceBundle = ResourceBundle.getBundle( "com.inet.shared.loader.LanguageResources" );
        finished = false;
        downloadStates = new LinkedHashMap<URL, String>();
        splashIcon = splashImage;
        loaderIcon = loaderImage;
        // Decoration can only be removed while the frame is not yet displayable, so this must come
        // before pack runs inside the runnable below.
        setUndecorated( true );
        getRootPane().setWindowDecorationStyle( JRootPane.NONE );
        setIconImage( frameImage );
        setTitle( getMessage( "DownloadWindow.title" ) );
        try
        {
            // Blocks the calling loader thread until the window is built and shown. The caller
            // must not be on the event dispatch thread, because invokeAndWait throws an Error when
            // called from it.
            SwingUtilities.invokeAndWait( new Runnable()
            {

                public void run()
                {
                    if( !finished ) // the preloading may have finished before this runs on the EDT
                    {
                        createStateLabel( "", 0, 0 );
                        // The order matters: content must exist before pack computes the size, and
                        // centerOnScreen reads that packed size. The watcher is installed before
                        // setVisible, so this window's own WINDOW_OPENED event reaches it and is
                        // ignored. refreshStates runs synchronously here on the event dispatch
                        // thread, which fills in states reported before this runnable ran.
                        buildContent();
                        pack();
                        centerOnScreen( DownloadWindow.this );
                        installWindowWatcher();
                        refreshStates();
                        setVisible( true );
                        System.out.println("download: setVisible: "+Thread.currentThread());
                    }
                }
            } );
        }
        catch( Exception e )
        {
            // Interruption or a failure inside the runnable is only printed, and the window may
            // then never be shown.
            e.printStackTrace();
        }
    }

    /**
     * Start the watcher the listen to window openings.
     */
    private void installWindowWatcher()
    {
        // Registered with the toolkit, so it receives window events from every window in the
        // application, not just this one.
        Toolkit.getDefaultToolkit().addAWTEventListener( new AWTEventListener()
        {

            public void eventDispatched( AWTEvent event )
            {
                if( event instanceof WindowEvent )
                {
                    WindowEvent we = (WindowEvent)event;
                    if( we.getID() == WindowEvent.WINDOW_OPENED )
                    {
                        Window openedWindow = we.getWindow();
                        // After finishing, the listener removes itself on the first later window
                        // opening.
                        if( finished )
                        {
                            System.out.println( "download: remove listener: " + Thread.currentThread() );
                            Toolkit.getDefaultToolkit().removeAWTEventListener( this );
                        }
                        else if( !DownloadWindow.this.equals( openedWindow ) )
                        {
                            System.out.println( "download: window opened: " + Thread.currentThread() );
                            // another window was opened, so dispose this window.
                            dispose();
                            Toolkit.getDefaultToolkit().removeAWTEventListener( this );
                            finished = true;
                        }
                    }
                }
            }
        }, AWTEvent.WINDOW_EVENT_MASK );
    }

    /**
     * Build the main component of this window.
     */
    private void buildContent()
    {
        final Icon backgroundImage = splashIcon;
        JPanel contentPane = (JPanel)getContentPane();
        contentPane.setLayout( new BorderLayout() );
        // splashPanel with the splash image
        splashPanel = new JPanel( new BorderLayout() )
        {

            @Override
            public void paint( Graphics g )
            {
                // Paints the panel background, then the splash icon at the top left, then the
                // children on top of it, so the labels and bar are drawn over the image.
                super.paintComponent( g );
                backgroundImage.paintIcon( this, g, 0, 0 );
                super.paintChildren( g );
            }

            @Override
            public Dimension getPreferredSize()
            {
                // Example: a 400x300 icon with a progress bar whose preferred height is 14 gives
                // 400x314. The label panel height is not added, so labels are placed over the
                // lower part of the image.
                return new Dimension( backgroundImage.getIconWidth(), backgroundImage.getIconHeight()
                                                                      + progressBar.getUI().getPreferredSize( progressBar ).height );
            }
        };

        JPanel downloadProgress = new JPanel( new BorderLayout() );
        downloadProgress.setOpaque( false );
        splashPanel.add( downloadProgress, BorderLayout.SOUTH );

        progressBar = new JProgressBar();
        // Stays indeterminate until the first counted download finishes in downloadFinished.
        progressBar.setIndeterminate( true );
        downloadProgress.add( progressBar, BorderLayout.SOUTH );
        labelPanel = new JPanel();
        labelPanel.setLayout( new BoxLayout( labelPanel, BoxLayout.Y_AXIS ) );
        labelPanel.setOpaque( false );
        downloadProgress.add( labelPanel, BorderLayout.CENTER );
        contentPane.add( splashPanel, BorderLayout.CENTER );
    }

    /**
     * Center the specified window on the screen.
     *
     * @param window the window to center on the screen
     */
    private void centerOnScreen( Window window )
    {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Uses the current display mode size when it is available, and otherwise falls back to the
        // toolkit screen size.
        DisplayMode displayMode = env.getDefaultScreenDevice().getDisplayMode();
        Dimension wSize;
        if( displayMode != null )
        {
            wSize = new Dimension( displayMode.getWidth(), displayMode.getHeight() );
        }
        else
        {
            wSize = Toolkit.getDefaultToolkit().getScreenSize();
        }
        Dimension fSize = window.getSize();
        // Clamping the window size to the screen keeps an oversized window from getting a negative
        // location.
        if( fSize.height > wSize.height )
        {
            fSize.height = wSize.height;
        }
        if( fSize.width > wSize.width )
        {
            fSize.width = wSize.width;
        }

        // Example: with a centre point of (960,540) and a 400x314 window, the location is
        // (760,383), since integer halves of 200 and 157 are subtracted.
        Point centerPoint = env.getCenterPoint();
        window.setLocation( ( centerPoint.x - fSize.width / 2 ), ( centerPoint.y - fSize.height / 2 ) );
    }

    /**
     * Refresh the download state in the UI.
     */
    private void refreshStates()
    {
        if( finished )
        {
            return;
        }
        // Copying under the lock lets the event dispatch thread build labels without holding the
        // lock or seeing changes made halfway through.
        final LinkedHashMap<URL, String> snapshot = new LinkedHashMap<URL, String>();
        synchronized( downloadStates )
        {
            snapshot.putAll( downloadStates );
        }
        Runnable runner = new Runnable()
        {

            public void run()
            {
                labelPanel.removeAll();
                int i = 0;
                for( Map.Entry<URL, String> f : snapshot.entrySet() )
                {
                    // The first label gets a top margin of 10 and the others 2; only the last gets
                    // a bottom margin of 10. With three entries this gives 10/0, 2/0 and 2/10; a
                    // single entry gets 10/10.
                    int topMargin = i == 0 ? 10 : 2;
                    int bottomMargin = i >= snapshot.size() - 1 ? 10 : 0;
                    JLabel label = createStateLabel( getMessage( "DownloadWindow.state." + f.getValue(), f.getKey()
                                                                                                          .toString() ),
                                                     topMargin, bottomMargin );
                    labelPanel.add( label );
                    i++;
                }
                splashPanel.revalidate();
                splashPanel.repaint();
            }
        };
        // Runs directly when already on the event dispatch thread, as it is from the constructor,
        // so the labels are ready before setVisible; otherwise the work is queued.
        if( SwingUtilities.isEventDispatchThread() )
        {
            runner.run();
        }
        else
        {
            SwingUtilities.invokeLater( runner );
        }
    }

    /**
     * create a label to show one file retrieval state.
     *
     * @param text the text to show
     * @param topMargin top margin for the label text
     * @param bottomMargin bottom margin for the label text
     * @return label component
     */
    private JLabel createStateLabel(String text, int topMargin, int bottomMargin)
    {
        JLabel label = new JLabel( text );
        label.setIcon( loaderIcon );
        label.setOpaque( false );
        // Gives every label the same loader icon and a horizontal inset of 10 on both sides.
        label.setBorder( new EmptyBorder( topMargin, 10, bottomMargin, 10 ) );
        return label;
    }

    /**
     * Get the message for a resource key.
     *
     * @param key The resource key
     * @param parameters The parameteres for the message
     * @return message string
     */
    private String getMessage( String key, String... parameters )
    {
        // A missing key stays visible in the UI, for example "$DownloadWindow.state.x$".
        String msg = "$" + key + "$";
        try
        {
            msg = resourceBundle.getString( key );
        }
        catch( MissingResourceException e )
        {
            // language don't have the text, so use default message (the key)
        }
        if( parameters != null && parameters.length > 0 )
        {
            for( int i = 0; i < parameters.length; i++ )
            {
                // Plain text replacement of "{0}", "{1}" and so on, replacing every occurrence;
                // unlike MessageFormat it does not process quotes or format types.
                msg = msg.replace( "{" + i + "}", parameters[i] );
            }
        }
        return msg;
    }

    /*
     * (non-Javadoc)
     * @see javax.jnlp.DownloadServiceListener#downloadFailed(java.net.URL, java.lang.String)
     */
    public void downloadFailed( URL url, String version )
    {
        if( finished )
        {
            return;
        }
        // A failed download is handled like a finished one: its label goes away and, if it had a
        // state, the bar advances.
        downloadFinished( url );
    }

    /*
     * (non-Javadoc)
     * @see javax.jnlp.DownloadServiceListener#progress(java.net.URL, java.lang.String, long, long, int)
     */
    public void progress( URL url, String version, long readSoFar, long total, int overallPercent )
    {
        if( finished )
        {
            return;
        }
        if( url == null )
        {
            return;
        }
        String currentState = null;
        synchronized( downloadStates )
        {
            currentState = downloadStates.get( url );
        }
        // A refresh happens only when the state changes, so repeated progress ticks for the same
        // URL do not rebuild the labels each time.
        if( !"downloading".equals( currentState ) )
        {
            synchronized( downloadStates )
            {
                downloadStates.put( url, "downloading" );
            }
            refreshStates();
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.jnlp.DownloadServiceListener#upgradingArchive(java.net.URL, java.lang.String, int, int)
     */
    public void upgradingArchive( URL url, String version, int patchPercent, int overallPercent )
    {
        if( finished )
        {
            return;
        }
        String currentState = null;
        synchronized( downloadStates )
        {
            currentState = downloadStates.get( url );
        }
        // Same pattern as progress: the labels are rebuilt only when the state for this URL
        // changes.
        if( !"upgrading".equals( currentState ) )
        {
            synchronized( downloadStates )
            {
                downloadStates.put( url, "upgrading" );
            }
            refreshStates();
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.jnlp.DownloadServiceListener#validating(java.net.URL, java.lang.String, long, long, int)
     */
    public void validating( URL url, String version, long entry, long total, int overallPercent )
    {
        if( finished )
        {
            return;
        }
        String currentState = null;
        synchronized( downloadStates )
        {
            currentState = downloadStates.get( url );
        }
        if( !"validating".equals( currentState ) )
        {
            synchronized( downloadStates )
            {
                downloadStates.put( url, "validating" );
            }
            refreshStates();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.shared.loader.AsyncProgressListener#totalFiles(int)
     */
    @Override
    public void totalFiles( final int size )
    {
        if( finished )
        {
            return;
        }
        // The maximum is set on the event dispatch thread; downloadFinished raises the value by
        // one for each counted file.
        SwingUtilities.invokeLater( new Runnable()
        {

            public void run()
            {
                if( !finished )
                {
                    progressBar.setMaximum( size );
                }
            }
        } );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.shared.loader.AsyncProgressListener#downloadStarted(java.net.URL)
     */
    @Override
    public void downloadStarted( URL url )
    {
        if( finished )
        {
            return;
        }
        String currentState = null;
        synchronized( downloadStates )
        {
            currentState = downloadStates.get( url );
        }
        if( !"retrieving".equals( currentState ) )
        {
            synchronized( downloadStates )
            {
                downloadStates.put( url, "retrieving" );
            }
            refreshStates();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.shared.loader.AsyncProgressListener#downloadFinished(java.net.URL)
     */
    @Override
    public void downloadFinished( URL url )
    {
        if( finished )
        {
            return;
        }
        String currentState = null;
        synchronized( downloadStates )
        {
            currentState = downloadStates.get( url );
        }
        // Only URLs that had a recorded state advance the bar. For example, with a maximum of 5,
        // five counted finishes fill the bar, while finishing an unknown URL only triggers a
        // refresh.
        if( currentState != null )
        {
            SwingUtilities.invokeLater( new Runnable()
            {

                public void run()
                {
                    if( !finished )
                    {
                        progressBar.setIndeterminate( false );
                        progressBar.setValue( progressBar.getValue() + 1 );
                    }
                }
            } );
        }
        synchronized( downloadStates )
        {
            // Removing the entry drops that URL's label at the next refresh.
            downloadStates.remove( url );
        }
        refreshStates();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.shared.loader.AsyncProgressListener#allPreloadedFilesFinished()
     */
    @Override
    public void allPreloadedFilesFinished()
    {
        // Disposes the window and marks it finished. The window watcher stays registered until the
        // next window opens, and then it removes itself.
        if( !finished )
        {
            System.out.println( "download: all preloaded finish" );
            dispose();
            finished = true;
        }
    }
}
