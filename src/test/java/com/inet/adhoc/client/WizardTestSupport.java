package com.inet.adhoc.client;

import static org.junit.Assert.assertEquals;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.client.page.PageComponent;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.RequestFactory;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.StandInServer;
import com.inet.guilib.LockPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the server stand-in once per test class and the client in a frame per test, with the helpers that drive the
 * wizard as a user does.
 */
@SuppressWarnings( "rawtypes" )
abstract class WizardTestSupport
{
    static StandInServer server;

    static int port;

    /**
     * May grow while loads() streams over it; a copy-on-write list lets that iteration run without
     * a ConcurrentModificationException.
     */
    final List<IRequest> sent = new CopyOnWriteArrayList<>();

    AHClient client;

    AHWizard wizard;

    JFrame frame;

    /** the stand-in keeps its sample database for the life of the JVM, so all tests share one server */
    @BeforeClass
    public static void startServer() throws Exception
    {
        startServer( null );
    }

    static void startServer( String auth ) throws Exception
    {
        // Port 0 lets the system pick a free port; the socket is closed at once so the server can
        // bind that port itself.
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        server = new StandInServer( port, auth );
        AHClient.startCookieHandler();
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    @Before
    public void start() throws Exception
    {
        AHRemoteConnector connector = new AHRemoteConnector( new URL( "http://localhost:" + port + "/" ), "test" )
        {
            @Override
            public IResponse handleRequest( IRequest request, boolean ignoreTimeOuts ) throws ResponseException
            {
                // Recorded before sending, so loads() counts a page count request as soon as it
                // goes out.
                sent.add( request );
                sending( request );
                return super.handleRequest( request, ignoreTimeOuts );
            }
        };
        // The client and frame are built and shown on the event thread; await() then waits for the
        // requests that connect() starts.
        edt( () -> {
            client = new AHClient( new AHConfig( connector, new RequestFactory(), true ) );
            wizard = client.getWizard();
            frame = new JFrame();
            frame.setContentPane( client );
            frame.setSize( 1000, 800 );
            frame.setVisible( true );
            client.connect();
        } );
        await();
    }

    /** called with each request before it is sent */
    void sending( IRequest request )
    {
    }

    @After
    public void stop() throws Exception
    {
        // Ends the onDialog threads of this test that are still looking, since their loop runs
        // only while tests is unchanged.
        tests++;
        edt( () -> frame.dispose() );
    }

    /** chooses the first report and goes on to the datasources, as a double click on it does */
    PageComponent chooseReport() throws Exception
    {
        // 0 is the index of the first report.
        edt( () -> wizard.getCurrentPageComponent().setUserChoices( new NumberVO( 0 ) ) );
        next();
        return wizard.getCurrentPageComponent();
    }

    void next() throws Exception
    {
        edt( () -> wizard.actionPerformed( new ActionEvent( this, 0, "ACTION_NEXT" ) ) );
        await();
    }

    /** reaches the column page through the data view CustomerOrders */
    PageComponent dataView() throws Exception
    {
        chooseReport();
        doubleClick( find( open( PageType.DataView ), JList.class, c -> "DataViewPage.dwList".equals( c.getName() ) ), "CustomerOrders" );
        assertEquals( PageType.Column, wizard.getCurrentPageComponent().getPageType() );
        return wizard.getCurrentPageComponent();
    }

    PageComponent open( PageType type ) throws Exception
    {
        edt( () -> find( wizard, AbstractButton.class, c -> type.name().equals( c.getActionCommand() ) ).doClick() );
        await();
        assertEquals( type, wizard.getCurrentPageComponent().getPageType() );
        return wizard.getCurrentPageComponent();
    }

    void doubleClick( JList list, String name ) throws Exception
    {
        edt( () -> {
            // Lays out the frame first, so indexToLocation gives the cell's real position.
            frame.validate();
            list.setSelectedIndex( index( list, name ) );
        } );
        doubleClick( list, list.indexToLocation( index( list, name ) ) );
    }

    void doubleClick( JComponent c, Point p ) throws Exception
    {
        // A click count of 2 makes this a double click; the 2 pixel offset puts the point inside
        // the cell rather than on its corner.
        edt( () -> c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_CLICKED, 0, 0, p.x + 2, p.y + 2, 2, false, MouseEvent.BUTTON1 ) ) );
        await();
    }

    static int index( JList list, String name )
    {
        for( int i = 0; i < list.getModel().getSize(); i++ )
        {
            Object item = list.getModel().getElementAt( i );
            // Fields and data views match by name, any other item by its string value.
            Object label = item instanceof FieldVO ? ( (FieldVO)item ).getName() : item instanceof DataViewVO ? ( (DataViewVO)item ).getName() : item;
            if( name.equals( String.valueOf( label ) ) )
            {
                return i;
            }
        }
        // No item has that label.
        return -1;
    }

    /** presses Show and answers the text of the preview, once the viewer has loaded it anew */
    String show() throws Exception
    {
        // Counted before pressing Show, so only a load that starts after the click ends the wait
        // below.
        int loads = loads();
        edt( () -> wizard.getButtonBar().getButton( "ACTION_SHOW" ).doClick() );
        await();
        // Waits at most 100 × 100 ms = 10 s for the new load to start.
        for( int i = 0; i < 100 && loads() == loads; i++ )
        {
            Thread.sleep( 100 );
        }
        return preview();
    }

    /** @return the number of times the viewer has started to load a report */
    private int loads()
    {
        // Each load begins with one page count request, so their number is the number of loads.
        return (int)sent.stream().filter( WizardTestSupport::asksPageCount ).count();
    }

    /** @return true if the request is the viewer's first of a load: the page count */
    static boolean asksPageCount( IRequest request )
    {
        return request.getCommand() == AHCommand.Preview
            && "getPageCount".equals( ( (XMLSerializableString)request.getProperties().get( "KEY_VIEWER_METHOD_NAME" ) ).getValue() );
    }

    /** @return the text of the preview, once the viewer has loaded it */
    String preview() throws Exception
    {
        // Waits at most 10 s for a report view to exist whose loading status is 2.
        for( int i = 0; i < 100 && ( client.getViewer().getReportViewCount() == 0
                                     || client.getViewer().getReportView( 0 ).getLoadingStatus() != 2 ); i++ )
        {
            Thread.sleep( 100 );
        }
        // An array, because the lambda on the event thread cannot assign a local variable.
        String[] text = new String[1];
        edt( () -> text[0] = find( client.getViewer(), JTextArea.class, c -> true ).getText() );
        return text[0];
    }

    /** waits until the wizard has sent its requests and applied their responses */
    void await() throws Exception
    {
        // Done only after three checks in a row, 50 ms apart, find no visible LockPane; a busy
        // check resets the count, so a lock shown between two requests restarts the wait. There is
        // no time limit.
        for( int idle = 0; idle < 3; Thread.sleep( 50 ) )
        {
            boolean[] busy = new boolean[1];
            edt( () -> busy[0] = frame.getRootPane().getGlassPane() instanceof LockPane && frame.getRootPane().getGlassPane().isVisible() );
            idle = busy[0] ? 0 : idle + 1;
        }
    }

    static void edt( Runnable r ) throws Exception
    {
        // Must not be called on the event thread, where invokeAndWait throws an Error.
        SwingUtilities.invokeAndWait( r );
    }

    /**
     * Depth first, the root itself before its children; null if no component matches.
     */
    static <T> T find( Component root, Class<T> type, Predicate<T> test )
    {
        if( type.isInstance( root ) && test.test( type.cast( root ) ) )
        {
            return type.cast( root );
        }
        if( root instanceof Container )
        {
            for( Component child : ( (Container)root ).getComponents() )
            {
                T found = find( child, type, test );
                if( found != null )
                {
                    return found;
                }
            }
        }
        return null;
    }

    private static Thread lastDialog;

    /** counts the tests run, so the dialog handlers of a test end with it */
    private static volatile int tests;

    /**
     * Handles the next shown dialog that is or holds a T, on the event thread, after the dialogs handed on before;
     * join the thread to wait for it.
     */
    static <T> Thread onDialog( Class<T> type, Consumer<T> action )
    {
        // Each handler thread first joins the one registered before it, so dialogs are handled in
        // the order the handlers were registered.
        Thread previous = lastDialog;
        int test = tests;
        Thread thread = new Thread( () -> {
            try
            {
                if( previous != null )
                {
                    previous.join();
                }
                // Looks for at most 400 × 25 ms = 10 s, and stops early once the test that
                // registered it has ended.
                for( int i = 0; i < 400 && test == tests; i++, Thread.sleep( 25 ) )
                {
                    for( Window w : Window.getWindows() )
                    {
                        // Only showing dialogs are searched, so the main frame holding the same
                        // type never matches.
                        T c = w instanceof Dialog && w.isShowing() ? find( w, type, x -> true ) : null;
                        if( c != null )
                        {
                            edt( () -> action.accept( c ) );
                            return;
                        }
                    }
                }
            }
            catch( Exception e )
            {
                throw new AssertionError( e );
            }
        } );
        thread.start();
        return lastDialog = thread;
    }

    /** @return the AWT event listeners on the toolkit of classes nested in a class */
    static long toolkitListeners( Class<?> owner )
    {
        // The toolkit returns every listener wrapped in an AWTEventListenerProxy. Matching the
        // owner's name followed by "$" finds its nested, anonymous and lambda classes, but not a
        // class whose name merely starts with the owner's name.
        return List.of( java.awt.Toolkit.getDefaultToolkit().getAWTEventListeners() ).stream()
                   .map( l -> ( (java.awt.event.AWTEventListenerProxy)l ).getListener() )
                   .filter( l -> l.getClass().getName().startsWith( owner.getName() + "$" ) ).count();
    }
}
