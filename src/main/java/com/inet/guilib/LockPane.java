package com.inet.guilib;

import com.inet.guilib.i18n.Msg;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Class to lock a GUI component and show the progress a {@link AsyncWorker}. If the user presses the {@code ESCAPE} key
 * and the {@link AsyncWorker} allows the cancel request, {@link AsyncWorker#cancel(boolean)} is called with
 * {@code true} to cancel the worker.
 * <dl>
 * <dt><b>Required Resources</b>:
 * <dd>none
 * <dt><b>Optional Resources</b>:
 * <dd>log-file: name: com.inet.guilib.LockPane level: fine
 * </dl>
 *
 * @see AsyncWorker
 */
public class LockPane extends LockingGlassPane implements PropertyChangeListener {

    private static Logger logger = Logger.getLogger("com.inet.guilib.LockPane");

    private static boolean inverse = false;

    private static Color borderColor = new Color( 150, 150, 150, 230 );

    private static Color overlayColor;

    private static Color panelColor;

    private static Color textColor;

    private static Color hintColor;

    private static Color progressColor;

    /**
     * Runs after inverse and borderColor are initialized, so all colors are set before any pane
     * paints.
     */
    static
    {
        setInverse( inverse );
    }

    /**
     * Weak keys let a root pane that is no longer referenced drop its pool entry.
     */
    private static Map<Component, WorkerPool> poolMap = Collections.synchronizedMap( new WeakHashMap<Component, WorkerPool>() );

    private int panelWidth = 300;

    private int panelHeight = 150;

    private int spokeRadius = 23;

    private int width;

    private int height;

    private int spokeOffset;

    private List<Shape> spokes = new ArrayList<>();

    private AsyncWorker<?, ?> worker;

    private AsyncWorker.Type workerType;

    private String cancelMessage = Msg.getMsg( "CancelMsg", "'" + KeyEvent.getKeyText( KeyEvent.VK_ESCAPE ) + "'" );

    private WindowListener windowListener = new WindowCloseListener();

    /**
     * Runs every 100 ms. It is only started by startLock after the worker is set, which the
     * unguarded worker calls below rely on.
     */
    private Timer repaintTimer = new Timer( 100, new ActionListener()
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed( ActionEvent e )
        {
            if( getCursor().getType() != Cursor.WAIT_CURSOR )
            {
                long minTime = worker.getMinimumTime();
                if( worker.getTime() >= minTime )
                {
                    setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                }
            }
            if( isLockActive() )
            {
                if( !spokes.isEmpty() )
                {
                    // Modulo keeps the offset within 0..11 for the 12 spokes; shifting it moves
                    // the darkest spoke.
                    spokeOffset = ( spokeOffset + 1 ) % spokes.size();
                }
                repaint();
            }
        }
    } );

    /**
     * Global listener that sees key events of every window, not only this pane's. It removes
     * itself once the worker is null or done, so it never outlives the lock even if endLock is not
     * reached.
     */
    private AWTEventListener keyListener = new AWTEventListener()
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void eventDispatched( AWTEvent event )
        {
            if( logger.isLoggable( Level.FINE ) )
            {
                logger.log( Level.FINE, "KeyListener Worker: {0} Event: {1}", new Object[] { worker == null ? "NULL" : worker.paramString(), event.paramString() } );
            }
            if( worker == null || worker.isDone() )
            {
                Toolkit.getDefaultToolkit().removeAWTEventListener( this );
                return;
            }
            KeyEvent keyEvent = ( (KeyEvent)event );
            Window window = SwingUtilities.windowForComponent( LockPane.this );
            if( window == null || window.isActive() )
            {
                boolean cancelRequested = KeyEvent.KEY_PRESSED == keyEvent.getID() && keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE;
                if( logger.isLoggable( Level.FINE ) )
                {
                    logger.log( Level.FINE, "KeyListener CANCEL event: {0} , Window: {1} ", new Object[] { cancelRequested, window } );
                }
                if( cancelRequested )
                {
                    cancelWorker( worker != null && !worker.isAtomic() );
                }
                // Every key event is consumed while the locked window is active, not only Escape,
                // so no typing reaches the components under the lock.
                keyEvent.consume();
            }
        }
    };

    private LockPane()
    {
        setOpaque( false );
        // An empty mouse listener is enough to make this pane the target of mouse events, which
        // keeps clicks from reaching the components below.
        addMouseListener( new MouseAdapter()
        {
        } );
        addMouseMotionListener( new MouseMotionAdapter()
        {
        } );
        getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "escape" );
        getActionMap().put( "escape", new AbstractAction()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed( ActionEvent e )
            {
                if( logger.isLoggable( Level.FINE ) )
                {
                    logger.log( Level.FINE, "ESCAPE action Worker: {0} ", new Object[] { worker == null ? "NULL" : worker.paramString() } );
                }
                cancelWorker( worker != null && !worker.isAtomic() );
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintComponent( Graphics g )
    {
        // Inactive means no worker, type OFF, or minimum time not yet reached; then nothing is
        // overlaid.
        if( !isLockActive() )
        {
            super.paintComponent( g );
            return;
        }
        Graphics2D g2 = (Graphics2D)g;

        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        int oldWidth = width;
        int oldHeight = height;
        width = getWidth();
        height = getHeight();
        // Spoke shapes depend on the panel center, which depends on size and worker type, so they
        // are rebuilt only when either changes.
        boolean changed = worker.getType() != workerType || width != oldWidth || height != oldHeight;
        workerType = worker.getType();
        g2.setColor( overlayColor );
        g2.fillRect( 0, 0, width, height );

        // Centers a 300x150 panel; an 800x600 pane gives x=250, y=225.
        Rectangle rectangle = new Rectangle( width / 2 - panelWidth / 2, height / 2 - panelHeight / 2, panelWidth, panelHeight );
        g2.setColor( panelColor );
        g2.fillRoundRect( rectangle.x, rectangle.y, rectangle.width, rectangle.height, 10, 10 );
        g2.setColor( borderColor );
        g2.drawRoundRect( rectangle.x, rectangle.y, rectangle.width, rectangle.height, 10, 10 );

        drawSpokes( g2, rectangle, changed );// rotating spinner
        drawProgress( g2, rectangle );// progress bar for determinate workers

        if( worker.getMessage() != null )
        {
            g2.setFont( g2.getFont().deriveFont( 12f ) );
            // 260 px leaves 20 px on each side of the 300 px panel.
            String text = clipString( worker.getMessage(), 260, g2.getFontMetrics(), true );
            g2.setColor( textColor );
            int stringWidth = g2.getFontMetrics().stringWidth( text );
            // Determinate workers raise the message to clear the progress bar.
            int textOffset = worker.isTypeOf( AsyncWorker.Type.DETERMINATE ) ? 50 : 30;
            g2.drawString( text, width / 2 - stringWidth / 2, rectangle.y + rectangle.height - textOffset );
        }

        if( !worker.isAtomic() )
        {
            g2.setColor( hintColor );
            g2.setFont( g2.getFont().deriveFont( 11f ) );
            int stringWidth = g2.getFontMetrics().stringWidth( cancelMessage );
            g2.drawString( cancelMessage, width / 2 - stringWidth / 2, rectangle.y + rectangle.height - 6 );
        }
    }

    private void drawSpokes( Graphics2D g2, Rectangle rectangle, boolean changed )
    {
        // Determinate workers put the spinner 50 px below the panel top to leave room for the bar;
        // others center it vertically.
        int centerOffset = worker.isTypeOf( AsyncWorker.Type.DETERMINATE ) ? 50 : ( rectangle.height / 2 );
        Point2D.Double center = new Point2D.Double( rectangle.x + rectangle.width / 2.0, rectangle.y + centerOffset );
        if( changed )
        {
            spokes.clear();
            // Angles 10, 40, ..., 340 give 12 spokes, each 10 degrees wide, from radius 13 to 23.
            for( int angle = 10; angle < 360; angle = angle + 30 )
            {
                Point2D point1 = pointOnCircle( center, spokeRadius - 10, angle );
                Point2D point2 = pointOnCircle( center, spokeRadius, angle );
                Point2D point3 = pointOnCircle( center, spokeRadius, angle + 10 );
                Point2D point4 = pointOnCircle( center, spokeRadius - 10, angle + 10 );

                GeneralPath p = new GeneralPath( GeneralPath.WIND_NON_ZERO, 5 );
                p.moveTo( (float)point1.getX(), (float)point1.getY() );
                p.lineTo( (float)point2.getX(), (float)point2.getY() );
                p.lineTo( (float)point3.getX(), (float)point3.getY() );
                p.lineTo( (float)point4.getX(), (float)point4.getY() );
                p.closePath();
                spokes.add( p );
            }
        }

        for( int i = 0; i < spokes.size(); i++ )
        {
            // k=(i+offset)%12 gives shade 224-180/(k+1) by integer division: k=0 is 44, k=1 is
            // 134, k=2 is 164, k=11 is 209.
            int shade = 224 - 180 / ( ( ( i + spokeOffset ) % spokes.size() ) + 1 );
            g2.setColor( new Color( shade, shade, shade ) );
            g2.fill( spokes.get( i ) );
            g2.draw( spokes.get( i ) );
        }
    }

    private void drawProgress( Graphics2D g2, Rectangle rectangle )
    {
        if( worker.isTypeOf( AsyncWorker.Type.DETERMINATE ) )
        {
            int segment = 10;// the width of a single element

            // Bar inset 19 px on each side: the 300 px panel gives a 262 px bar, 18 px high, 45 px
            // above the panel bottom.
            Rectangle barRect = new Rectangle( rectangle.x + 19, rectangle.y + rectangle.height - 45, rectangle.width - 38, 18 );
            DefaultBoundedRangeModel progressModel = worker.getProgressModel();
            int minimum = progressModel.getMinimum();
            int maximum = progressModel.getMaximum();
            // If maximum equals minimum this is NaN (nothing drawn) or infinite (every segment
            // drawn).
            double percent = ( progressModel.getValue() - minimum ) / (double)( maximum - minimum ) * 100;
            g2.setColor( new Color( 255, 255, 255, 100 ) );
            g2.fillRoundRect( barRect.x, barRect.y, barRect.width, barRect.height - 1, 6, 6 );
            g2.setColor( borderColor );
            g2.drawRoundRect( barRect.x, barRect.y, barRect.width, barRect.height - 1, 6, 6 );
            g2.setColor( progressColor );
            // With a 262 px bar one segment is about 3.82 percent, and 26 segments fit.
            double segmentPercent = ( 100.0 * segment ) / barRect.width;
            // now we draw a single element of the progress after another
            if( percent > 0 )
            {
                for( int index = 0; index < barRect.width / segment; index++ )
                {
                    // Index 0 is always drawn once percent is above 0, so any progress shows.
                    // Later segments need their end within percent; 50 percent draws 13 segments.
                    if( index != 0 && ( ( index + 1 ) * segmentPercent ) > percent )
                    {
                        break;
                    }
                    // Each segment is 8 px wide with a 2 px gap and 2 px inset from the bar edges.
                    g2.fillRoundRect( barRect.x + index * segment + 2, barRect.y + 2, segment - 2, barRect.height - 4, 4, 4 );
                }
            }
        }
    }

    /**
     * Return the worker which controls the {@link LockPane}.
     * 
     * @return the worker which controls the {@link LockPane}.
     */
    public AsyncWorker<?, ?> getWorker()
    {
        return worker;
    }

    private void cancelWorker( boolean condition )
    {
        if( logger.isLoggable( Level.FINE ) )
        {
            logger.log( Level.FINE, "Condition {0}, Worker: {1}", new Object[] { String.valueOf( condition ), worker.paramString() } );
        }
        if( condition )
        {
            worker.cancel( true );
        }
    }

    /**
     * Get a string which could be complete or clipped.
     *
     * @param str string to be clipped.
     * @param availTextWidth available width.
     * @param fm FontMetrics of the font for which we want to tell it fits.
     * @param appendPoints also append three points in clipped mode.
     * @return the string as cliped text.
     */
    public static String clipString( String str, int availTextWidth, FontMetrics fm, boolean appendPoints )
    {
        int stringWidth = fm.stringWidth( str );
        if( stringWidth <= availTextWidth )
        {
            return str;
        }

        final String points = "...";
        // The points' width is reserved before trimming, so the result with points still fits. A
        // string that fits unclipped never gets points.
        availTextWidth -= ( appendPoints ? fm.stringWidth( points ) : 0 );
        // Removes one trailing character at a time; if nothing fits, the result is the points
        // alone or empty.
        while( stringWidth > availTextWidth && str.length() > 0 )
        {
            str = str.substring( 0, str.length() - 1 );
            stringWidth = fm.stringWidth( str );
        }
        return appendPoints ? ( str + points ) : str;
    }

    private Point2D pointOnCircle( Point2D center, double radius, double angle )
    {
        double toRadians = Math.toRadians( angle );
        double x = center.getX() + Math.cos( toRadians ) * radius;
        // Subtracted because screen y grows downward, so angles turn counterclockwise on screen;
        // angle 90 at radius 23 is 23 px above center.
        double y = center.getY() - Math.sin( toRadians ) * radius;
        return new Point2D.Double( x, y );
    }

    private boolean isLockActive()
    {
        return worker != null && !worker.isTypeOf( AsyncWorker.Type.OFF ) && worker.getTime() >= worker.getMinimumTime();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt )
    {
        Object newValue = evt.getNewValue();
        if( AsyncWorker.PROPERTY_PROGRESS.equals( evt.getPropertyName() ) )
        {
            // Only a non-empty list whose first element is an Integer updates the model; other
            // values are ignored.
            if( newValue instanceof List && !( (List<?>)newValue ).isEmpty() )
            {
                Object first = ( (List<?>)newValue ).get( 0 );
                if( first instanceof Integer )
                {
                    worker.getProgressModel().setValue( (Integer)first );
                }
            }
        }
        else if( AsyncWorker.PROPERTY_UNLOCK.equals( evt.getPropertyName() ) )
        {
            unlock();
        }
    }

    private void startLock()
    {
        // Reloaded on each lock so the text follows the current messages.
        cancelMessage = Msg.getMsg( "CancelMsg", "'" + KeyEvent.getKeyText( KeyEvent.VK_ESCAPE ) + "'" );
        if( logger.isLoggable( Level.FINE ) )
        {
            logger.log( Level.FINE, "START_LOCK Worker: {0} ", new Object[] { worker.paramString() } );
        }
        Window window = SwingUtilities.windowForComponent( this );
        if( window != null )
        {
            // Any WindowCloseListener is removed first, including one left by another LockPane, so
            // a single one cancels on close.
            for( WindowListener listener : window.getWindowListeners() )
            {
                if( listener instanceof WindowCloseListener )
                {
                    window.removeWindowListener( listener );// remove old one
                }
            }
            window.addWindowListener( windowListener );// add current one
        }
        // All listeners and the timer are set up before execute(), so no progress or unlock event
        // is missed.
        worker.addPropertyChangeListener( this );
        // Adding a global AWT event listener needs AWTPermission under a security manager, so it
        // runs privileged.
        AccessController.doPrivileged( new PrivilegedAction<Void>()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public Void run()
            {
                Toolkit.getDefaultToolkit().addAWTEventListener( keyListener, AWTEvent.KEY_EVENT_MASK );
                return null;
            }
        } );
        // Zero size makes the next paint see a change and rebuild the spokes for the current panel
        // position.
        width = 0; // force change...
        height = 0;
        // With no minimum time, the wait cursor shows at once; otherwise the repaint timer
        // switches to it once the minimum time has passed.
        setCursor( worker.getMinimumTime() <= 0 ? Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) : Cursor.getDefaultCursor() );
        repaintTimer.start();
        setVisible( true );
        worker.execute();
    }

    private void endLock()
    {
        if( logger.isLoggable( Level.FINE ) )
        {
            logger.log( Level.FINE, "END_LOCK Worker: {0} ", new Object[] { worker.paramString() } );
        }
        Toolkit.getDefaultToolkit().removeAWTEventListener( keyListener );
        worker.removePropertyChangeListener( this );
        Window window = SwingUtilities.windowForComponent( this );
        if( window != null )
        {
            window.removeWindowListener( windowListener );
        }
        // Resets progress so a reused worker starts with an empty bar.
        worker.getProgressModel().setValue( worker.getProgressModel().getMinimum() );
        repaintTimer.stop();
    }

    /**
     * Private method to lock a component.
     * 
     * @param component the component that should be locked.
     * @param worker the worker to be used.
     */

    private static void lock( Component component, AsyncWorker<?, ?> worker )
    {
        JRootPane rootPane = getRootPane( component );
        if( rootPane == null )
        {
            throw new IllegalArgumentException( "RootPane can't be determined for the component 'c': " + String.valueOf( component ) );
        }
        Component oldGp = rootPane.getGlassPane();
        Boolean visible = Boolean.valueOf( oldGp.isVisible() );
        if( logger.isLoggable( Level.FINEST ) )
        {
            logger.log( Level.FINEST, "<<<<<<< OLD_PANE_STATE oldGp: {0} visible {1} ", new Object[] { oldGp, visible } );
        }
        LockPane gp;
        if( oldGp instanceof LockPane )
        {
            gp = (LockPane)oldGp;
        }
        else
        {
            gp = new LockPane();
            // Only a foreign glass pane is replaced. Its component and visibility are saved as
            // {Component, Boolean} so that unlock() can restore them.
            if( !( oldGp instanceof LockingGlassPane ) )
            {
                rootPane.setGlassPane( gp );
                rootPane.putClientProperty( "OLD_PANE_STATE", new Object[] { oldGp, visible } );
            }
        }
        gp.worker = worker;
        gp.startLock();
    }

    private void unlock()
    {
        // Listeners are detached before the glass pane is swapped back and this pane hidden.
        endLock();

        JRootPane rootPane = getRootPane();
        if( rootPane != null )
        {
            Object[] oldPaneState = (Object[])rootPane.getClientProperty( "OLD_PANE_STATE" );
            if( oldPaneState != null )
            {
                // Cleared before restoring, so a second unlock does not restore again.
                rootPane.putClientProperty( "OLD_PANE_STATE", null );
                Component oldGp = ( (Component)oldPaneState[0] );
                rootPane.setGlassPane( oldGp );
                oldGp.setVisible( (Boolean)oldPaneState[1] );
            }
            if( logger.isLoggable( Level.FINEST ) )
            {
                if( oldPaneState == null )
                {
                    logger.log( Level.FINEST, ">>>>>>>> OLD_PANE_STATE is NULL" );
                }
                else
                {
                    logger.log( Level.FINEST, ">>>>>>>> OLD_PANE_STATE oldGp: {0} visible {1} ", new Object[] { oldPaneState[0], oldPaneState[1] } );
                }
            }
        }
        setVisible( false );
    }

    /**
     * Call a worker to lock a component and show the state of the worker. A worker of type
     * {@link AsyncWorker.Type#OFF} does not show the lock pane; the other types show it once the worker has run for its
     * minimum time.
     * 
     * @param <T> refer to {@link AsyncWorker}
     * @param <V> refer to {@link AsyncWorker}
     * @param component the component that should be locked.
     * @param worker the worker to be used.
     * @see AsyncWorker#setMinimumTime(long)
     */
    public static <T, V> void call( Component component, AsyncWorker<T, V> worker )
    {
        lock( component, worker );
    }

    /**
     * Call a worker as {@link #call(Component, AsyncWorker)} do. This method sets the
     * {@link AsyncWorker.Type#OFF invisible}-flag of the worker before calling.
     * 
     * @param <T> refer to {@link AsyncWorker}
     * @param <V> refer to {@link AsyncWorker}
     * @param component the component that should be locked.
     * @param worker the worker to be used.
     * @see #call(Component, AsyncWorker)
     */
    public static <T, V> void callShort( Component component, AsyncWorker<T, V> worker )
    {
        // Type OFF keeps the pane from ever drawing, but input is still locked.
        worker.setType( AsyncWorker.Type.OFF );
        call( component, worker );
    }

    /**
     * Call a worker as {@link #call(Component, AsyncWorker)} do. This method sets the atomic flag of the worker before
     * calling, so it can't be cancelled by the user.
     * 
     * @param <T> refer to {@link AsyncWorker}
     * @param <V> refer to {@link AsyncWorker}
     * @param component the component that should be locked.
     * @param worker the worker to be used.
     * @see #call(Component, AsyncWorker)
     */
    public static <T, V> void callAtomic( Component component, AsyncWorker<T, V> worker )
    {
        worker.setAtomic( true );
        call( component, worker );
    }

    /**
     * Call a worker as {@link #callShort(Component, AsyncWorker)} do. This method sets the atomic flag and the
     * {@link AsyncWorker.Type#OFF invisible}-flag of the worker before calling.
     * 
     * @param <T> refer to {@link AsyncWorker}
     * @param <V> refer to {@link AsyncWorker}
     * @param component the component that should be locked.
     * @param worker the worker to be used.
     * @see #call(Component, AsyncWorker)
     */
    public static <T, V> void callShortAtomic( Component component, AsyncWorker<T, V> worker )
    {
        worker.setAtomic( true );
        callShort( component, worker );
    }

    /**
     * Do the same as {@link SwingUtilities#getRootPane(Component)} does, but if a {@link Frame} without a root pane is
     * given, the root pane of its first child that has one is returned. It will return {@code null} only if no root
     * pane is detected.
     *
     * @param c Component to get root pane for.
     * @return Returns the found root pane or null if failed to find one.
     */
    public static JRootPane getRootPane( Component c )
    {
        JRootPane rootPane = SwingUtilities.getRootPane( c );
        // For a Frame without a root pane, only its direct children are searched, and the first
        // match wins.
        if( rootPane == null && c instanceof Frame )
        {
            for( int i = 0; i < ( (Container)c ).getComponentCount(); i++ )
            {
                rootPane = SwingUtilities.getRootPane( ( (Container)c ).getComponent( i ) );
                if( rootPane != null )
                {
                    break;
                }
            }
        }
        return rootPane;
    }

    /**
     * Calls the given worker in a pool of the root pane of the given component. Workers are added to the existing pool
     * of the root pane if possible; otherwise a new concurrent pool is created and called.
     * 
     * @param <T> refer to {@link AsyncWorker}
     * @param <V> refer to {@link AsyncWorker}
     * @param component the component in which the worker should be placed.
     * @param worker the worker to execute.
     * @return the pool in which the worker is execution and/or waiting for execution.
     */
    public static <T, V> WorkerPool callInPool( Component component, AsyncWorker<T, V> worker )
    {
        return callInPool( component, true, worker );
    }

    /**
     * Calls the given worker in a pool of the root pane of the given component. The method is similar to
     * {@link #callInPool(Component, AsyncWorker) callInPool}, but you can tell in which mode the worker-pool should be
     * started.
     * 
     * @param <T> refer to {@link AsyncWorker}
     * @param <V> refer to {@link AsyncWorker}
     * @param component the component in which the worker should be placed.
     * @param concurrentPoolExcecution the execution mode of a newly created pool; if false, an existing concurrent pool
     *            is not reused.
     * @param worker the worker to execute.
     * @return the pool in which the worker is execution and/or waiting for execution.
     * @see #callInPool(Component, AsyncWorker)
     */
    public static <T, V> WorkerPool callInPool( Component component, boolean concurrentPoolExcecution, AsyncWorker<T, V> worker )
    {
        JRootPane rootPane = getRootPane( component );
        if( rootPane == null )
        {
            throw new IllegalArgumentException( "RootPane can't be determined for the component 'c': " + String.valueOf( component ) );
        }

        WorkerPool pool;
        // The get, addWorker and put must happen as one step. Synchronizing on the wrapper from
        // Collections.synchronizedMap also excludes its own single calls.
        synchronized( poolMap )
        {
            pool = poolMap.get( rootPane );
            // A caller that asks for sequential execution never joins a concurrent pool; a new
            // pool is created instead.
            if( !concurrentPoolExcecution && ( pool != null ) && pool.isConcurrentExcecution() )
            {
                pool = null;
            }
            // If the existing pool refuses the worker, a new pool replaces it in the map for this
            // root pane and is started through call().
            if( pool == null || pool.addWorker( worker ) == false )
            {// no pool or existing pool in opposed execution mode
                pool = new WorkerPool( concurrentPoolExcecution, new AsyncWorker[] { worker } );
                poolMap.put( rootPane, pool );
                call( component, pool );
            }
        }
        if( logger.isLoggable( Level.FINEST ) )
        {
            logger.log( Level.FINEST, "Called Worker in Pool poolMapSize:{0} Worker: {1} WorkerPool: {2} ", new Object[] { poolMap.size(), worker.paramString(), pool.paramString() } );
        }
        return pool;
    }

    /**
     * Procedure to call a worker and wait for the result. If the user cancel the worker a {@link CancellationException}
     * is thrown.
     * 
     * @param <T> refer to {@link AsyncWorker}
     * @param <V> refer to {@link AsyncWorker}
     * @param c the component that should be locked.
     * @param worker the worker to be used.
     * @return the result of the worker.
     * @throws Exception the exception of the worker.
     */
    public static <T, V> T callAndWait( Component c, final AsyncWorker<T, V> worker ) throws Exception
    {
        if( logger.isLoggable( Level.FINEST ) )
        {
            logger.log( Level.FINEST, "START callAndWait Worker: {0} ", new Object[] { worker.paramString() } );
        }
        final JDialog dialog = new JDialog( (Frame)null, true );
        dialog.setUndecorated( true ); // no window decoration
        dialog.setLocationRelativeTo( c );

        final PropertyChangeEvent[] results = new PropertyChangeEvent[1];
        // Registered before lock() starts the worker, so the unlock event cannot fire before
        // anyone listens. The array lets the anonymous class hand the event back to this method.
        worker.addPropertyChangeListener( new PropertyChangeListener()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                if( AsyncWorker.PROPERTY_UNLOCK.equals( evt.getPropertyName() ) )
                {
                    results[0] = evt;
                    dialog.dispose();
                }
            }
        } );

        // The pane's keyListener only acts while the locked window is active. This listener has no
        // such check, so Escape still cancels while the modal dialog holds focus.
        AWTEventListener cancelListener = new AWTEventListener()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void eventDispatched( AWTEvent event )
            {
                KeyEvent keyEvent = ( (KeyEvent)event );
                boolean cancelRequested = KeyEvent.KEY_PRESSED == keyEvent.getID() && keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE;
                if( cancelRequested && !worker.isAtomic() )
                {
                    worker.cancel( true );
                }
            }
        };
        lock( c, worker );
        Toolkit.getDefaultToolkit().addAWTEventListener( cancelListener, AWTEvent.KEY_EVENT_MASK );

        // A modal dialog blocks here until the unlock listener disposes it. The event then carries
        // the State as old value and the result or exception as new value.
        dialog.setVisible( true );// blocked until worker has completed

        Toolkit.getDefaultToolkit().removeAWTEventListener( cancelListener );

        PropertyChangeEvent event = results[0];
        if( logger.isLoggable( Level.FINEST ) )
        {
            logger.log( Level.FINEST, "END callAndWait Worker: {0} result state {1} ", new Object[] { worker.paramString(), event.getOldValue() } );
        }
        // switch on the state
        switch( (AsyncWorker.State)event.getOldValue() )
        {
            case SUCCESS:
                return (T)event.getNewValue();
            case EXCEPTION:
                throw (Exception)event.getNewValue();
            case CANCEL:
                throw new CancellationException();
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Closing the locked window cancels a running worker unless it is atomic.
     */
    private class WindowCloseListener extends WindowAdapter
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void windowClosed( WindowEvent e )
        {
            logger.fine( "Calling windowClosed" );
            cancelWorker( worker != null && !worker.isDone() && !worker.isAtomic() );
        }

    }

    /**
     * Set if this should based on a dark or white background.
     *
     * @param isInverse the isInverse to set
     */
    public static void setInverse( boolean isInverse )
    {
        // Colors are static, so a change applies to every pane on its next paint. Inverse uses a
        // dark overlay, a light panel and dark text.
        LockPane.inverse = isInverse;
        overlayColor = inverse ? new Color( 0, 0, 0, 30 ) : new Color( 255, 255, 255, 75 );
        panelColor = inverse ? new Color( 255, 255, 255, 230 ) : new Color( 0, 0, 0, 200 );
        textColor = inverse ? Color.DARK_GRAY.brighter() : Color.LIGHT_GRAY;
        hintColor = inverse ? Color.DARK_GRAY.brighter().brighter() : Color.LIGHT_GRAY.darker();
        progressColor = inverse ? new Color( 40, 210, 43, 175 ) : new Color( 255, 255, 255, 200 );
    }
}
