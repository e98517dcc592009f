/*
 * Embeds the ad hoc report wizard above a Swing report viewer in a vertical split pane and wires
 * the two together. Every constructor ends in initialize, which builds the wizard, the viewer and
 * the split pane and then binds listeners. The wizard's show action creates the first report view,
 * or stops and refreshes it, or cancels it, depending on its loading status, and then copies any
 * page-checker warning into every view's status bar. Page changes update the window title, the
 * divider and the help content. main sets up cookies and the look and feel, then opens the panel
 * in its own frame and connects.
 */
package com.inet.adhoc.client;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.AHHelpProvider;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.page.PageChecker;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.client.config.MessageAdapter;
import com.inet.adhoc.client.gui.SplitPaneStyler;
import com.inet.adhoc.client.page.PageComponent;
import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.RequestFactory;
import com.inet.adhoc.viewer.AdHocRenderData;
import com.inet.adhoc.viewer.AdHocRenderDataCommunicatorImpl;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.viewer.RenderData;
import com.inet.viewer.ReportView;
import com.inet.viewer.SwingReportView;
import com.inet.viewer.SwingReportViewer;
import com.inet.viewer.SwingStatusBar;
import com.inet.viewer.ViewerUtils;
import com.inet.viewer.client.InetCookieHandler;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class AHClient extends JPanel {

    private AHWizard wizard;
    private SwingReportViewer viewer;
    private JSplitPane splitPane;
    private SplitPaneStyler splitPaneController;
    /**
     * Kept beside the config so setCookie can reach the connector; the config constructor takes it
     * from the given config instead of creating one.
     */
    private final IRequestHandler reqHandler;

    /**
     * default constructor for the embedded ad hoc client.
     */
    public AHClient(){
        // With both arguments null, the URL must come from the "ahserverurl" system property, or
        // construction throws IllegalArgumentException, which main catches and reports.
        this(null, null);
    }

    /**
     * Constructor for the embedded ad hoc client.
     * @param url server URL
     * @param helpProvider help provider, or <code>null</code> if you want to use the server default
     */
    public AHClient(URL url, AHHelpProvider helpProvider){
        super(new BorderLayout());
        // The property is read only when no URL was passed; an empty property value counts as
        // unset and ends in the "No server URL defined" exception.
        if (url == null) {
            String sURL = System.getProperty("ahserverurl");
            if (sURL != null && sURL.length() > 0) {
                try {
                    url = new URL(sURL);
                } catch (MalformedURLException e) {
                    // A malformed property value becomes an IllegalArgumentException carrying the
                    // parser's message, so callers handle one exception type for every URL
                    // problem.
                    throw new IllegalArgumentException("Invalid server URL: " + e.getMessage());
                }
            }
            if (url == null) {
                throw new IllegalArgumentException("No server URL defined");
            }
        }
        reqHandler = new AHRemoteConnector(url, "Local");
        AHConfig config = new AHConfig(reqHandler, new RequestFactory(), true);
        // Without a caller-supplied provider, help pages are resolved relative to the server URL
        // by createHelpProvider.
        if (helpProvider == null) {
            helpProvider = createHelpProvider(url);
        }
        config.setHelpProvider(helpProvider);
        initialize(config);
    }

    /**
     * Constructor of the embedded ad hoc client.
     * @param config base configuration
     */
    public AHClient(AHConfig config) {
        super(new BorderLayout());
        // The handler comes from the config as is; setCookie only has an effect when it is an
        // AHRemoteConnector.
        reqHandler = config.getReqHandler();
        initialize(config);
    }

    /**
     * Initializing of this client panel.
     * @param config base configuration
     */
    private void initialize(AHConfig config) {
        wizard = new AHWizard(config);

        viewer = new SwingReportViewer() {
            // Hooks every report view the viewer creates: when its LoadingStatus changes to -1 or
            // 2, the wizard's show button gets its normal icon back, undoing the stop icon set in
            // the show action. The status bar icon starts cleared.
            public ReportView createReportView(RenderData renderData) {
                final SwingReportView reportView = (SwingReportView) super.createReportView(renderData);
                reportView.addPropertyChangeListener( "LoadingStatus", new PropertyChangeListener() {
                    public void propertyChange( PropertyChangeEvent evt ) {
                        int status = (Integer) evt.getNewValue();
                        if( status == -1
                        	|| status == 2) {
                            wizard.getButtonBar().setShowButtonIcon( false );
                        }
                    }
                } );
                ((SwingStatusBar)reportView.getStatusBar()).setStatusIcon( null );
                return reportView;
            }
        };
        // Zero minimum sizes on the viewer and its toolbar let the split divider collapse the
        // viewer, since JSplitPane will not shrink a side below its minimum size.
        viewer.setMinimumSize( new Dimension( 0, 0 ) );
        ( (Container)viewer.getToolBar().getComponent() ).setMinimumSize( new Dimension( 0, 0 ) );

        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setDividerSize(5);
        // In a vertical split the left component is the top and the right the bottom, so the
        // wizard sits above the viewer and extra height is shared equally between them.
        splitPane.setResizeWeight(0.5);
        splitPane.setLeftComponent(wizard);
        splitPane.setRightComponent(viewer);
        // The wizard gets the same styler that the page-change listener uses, so both can position
        // the divider.
        splitPaneController = new SplitPaneStyler(splitPane);
        wizard.setSplitPaneController(splitPaneController);
        this.add(splitPane, BorderLayout.CENTER);

        // Listeners are bound last because they reference the wizard, the viewer and the split
        // pane controller created above.
        bindListeners();
    }

    /**
     * Creates a help provider that resolves the help pages relative to the server URL.
     * @param url server URL
     * @return the help provider
     */
    private AHHelpProvider createHelpProvider(final URL url) {
        return new AHHelpProvider() {
            public void showHelp( URL url ) {
                ViewerUtils.showDocumentOldMethod( url );
            }

            // setContent and hideHelp do nothing here, so the page-change listener's setContent
            // call has no visible effect with this provider.
            public void setContent( URL url ) {
            }

            public void hideHelp() {
            }

            public URL getURL( HelpType page ) {
            	try {
	            	if (url == null) {
	                	return null;
	                }
                    String add = url.toString().endsWith("adhoc/") ? "../" : "";
                    return new URL(url, add
                			+ "client/documentation/adhoc/en/" + page.getPage());
	            } catch (MalformedURLException e) {
	            	// A malformed result is printed and null is returned, so callers must accept a
	            	// null help URL.
	            	e.printStackTrace();
	            }
	            return null;
            }

        };
    }

    /**
     * Register wanted listeners to the detail components.
     */
    private void bindListeners() {
        this.wizard.setActionListener(new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                if ("ACTION_SHOW".equals(e.getActionCommand())) {
                    PageComponent currentPage = wizard.getCurrentPageComponent();
                    // A Report page without user choices has nothing to render, so the click is
                    // ignored and the icon stays unchanged.
                    if (currentPage.getPageType() == PageType.Report
                            && currentPage.getUserChoices() == null) {
                        // no report data available
                        return;
                    }
                    // replace the show icon with the stop icon
                    wizard.getButtonBar().setShowButtonIcon( true );
                    // Only view 0 is examined: any loading status other than 1 or 0 leads to
                    // stop-and-refresh; status 1 or 0 cancels the running load.
                    if (viewer.getReportViewCount() == 0) {
                        createNewReportView();
                    } else {
                        ReportView reportView = viewer.getReportView(0);
                        if (reportView.getLoadingStatus() != 1
                        	&& reportView.getLoadingStatus() != 0) {
                            stopAndRefresh(reportView);
                        } else {
                            cancelReportView(reportView);
                        }
                    }
                    // The event source is cast to IResponse; showWarning returns early when it or
                    // its properties are null.
                    showWarning((IResponse)e.getSource());
                }
            }

            private void createNewReportView() {
                IRequestHandler rh = wizard.getConfig().getReqHandler();
                IRequestFactory rf = wizard.getConfig().getReqFactory();
                // Each new view gets its own communicator built from the wizard config's current
                // request handler and factory.
                AdHocRenderDataCommunicatorImpl comp = new AdHocRenderDataCommunicatorImpl(rh, rf);
                viewer.addNewReportView(new AdHocRenderData(comp));
            }

            private void stopAndRefresh( final ReportView reportView ) {
                // close all report views except the first one
                for (int i = viewer.getReportViewCount()-1; i > 0; i--) {
                    viewer.closeReportView( i );
                }
                // The stop request runs off the event thread while the panel is locked; refresh
                // happens only after the stop succeeds, and a failure is shown through the
                // config's message adapter.
                LockPane.callShort( AHClient.this, new AsyncWorker<Object, Object>() {
                    public Object call() throws Exception {
                        reportView.getReportData().stop();
                        return null;
                    }

                    public void onSuccess( Object result ) {
                        reportView.refresh();
                    }

                    public void onFailure( Throwable caught ) {
                        getWizard().getConfig().getMessageAdapter().showMessage(AHClient.this, "Error", caught.getMessage(), caught, MessageAdapter.TYPE_ERROR);
                    }
                } );

            }

            private void cancelReportView( final ReportView reportView) {
                final JButton showButton = wizard.getButtonBar().getButton( "ACTION_SHOW" );
                // The show button stays disabled while the cancel runs so it cannot be pressed
                // again; both outcomes restore the normal icon and re-enable it.
                showButton.setEnabled( false );
                LockPane.callShort( AHClient.this, new AsyncWorker<Object, Object>() {
                    public Object call() throws Exception {
                        reportView.cancel();
                        return null;
                    }

                    public void onSuccess( Object result ) {
                        wizard.getButtonBar().setShowButtonIcon( false );
                        showButton.setEnabled( true );
                    }

                    public void onFailure( Throwable caught ) {
                        wizard.getButtonBar().setShowButtonIcon( false );
                        showButton.setEnabled( true );
                        getWizard().getConfig().getMessageAdapter().showMessage(AHClient.this, "Error", caught.getMessage(), caught, MessageAdapter.TYPE_ERROR);
                    }
                } );

            }
        }, "ACTION_SHOW");
        this.wizard.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                // The title is refreshed on every page change, and on a user data change only when
                // the event's old value is the Report page type.
                boolean pageChanged = "PROP_PAGE_CHANGE".equals(propertyName);
                boolean userDataChanged = "PROP_USER_DATA_CHANGE".equals(propertyName)
                        && evt.getOldValue() == PageType.Report;
                if (pageChanged || userDataChanged) {
                    // update the title of the containing frame
                    setWindowTitle(wizard.getTitleText());
                }
                if (pageChanged) {
                    // set automatic top location of the splitBar
                    splitPaneController.setDividerPosition("top", 150);
                    AHHelpProvider helpProvider = wizard.getConfig().getHelpProvider();
                    if (helpProvider != null) {
                        // The current page type is mapped to a help type, then to a URL that may
                        // be null, and handed to the provider.
                        helpProvider.setContent(
                                helpProvider.getURL(
                                        AHBaseUtils.mapPageToHelpType(
                                                wizard.getCurrentPageComponent().getPageType())));

                    }
                }
            }
        });
    }

    /**
     * Change the title of the containing frame
     * @param title the new title
     */
    protected void setWindowTitle(String title) {
        // Only a Frame ancestor has a title; inside a dialog, or before the panel is added to a
        // window, nothing changes.
        Window parentWindow = SwingUtilities.getWindowAncestor(this);
        if(parentWindow instanceof Frame) {
            ((Frame)parentWindow).setTitle(title);
        }
    }

    /**
     * Start and initialize the report wizard
     */
    public void connect(){
        // main calls this only after the frame is visible, so the wizard starts inside a displayed
        // window.
        wizard.startWizard();
    }

    /**
     * Displays the warning that has been fired in the wizard's last run on its page checker.
     * @param response the response
     */
    private void showWarning(IResponse response) {
        if(response == null || response.getProperties() == null) {
            return;
        }
        // A missing or non-string "KEY_WARNING" entry leaves the status bars untouched.
        XMLSerializable warningObject = (XMLSerializable)response.getProperties().get("KEY_WARNING");
        if (warningObject instanceof XMLSerializableString) {
            XMLSerializableString xmlWarning = (XMLSerializableString)warningObject;
            try {
                // A name that is not a PageChecker.WARNING constant makes valueOf throw
                // IllegalArgumentException, which the catch below swallows, leaving earlier
                // messages in place.
                PageChecker.WARNING warningType = PageChecker.WARNING.valueOf(xmlWarning.getValue());
                String warningString = "";
                ImageIcon warningIcon = null;
                // For the "none" warning the empty text and null icon are still written, clearing
                // a warning left by a previous run on every view.
                if (warningType != PageChecker.WARNING.none) {
                    warningString = Msg.getMsg(warningType.toString());
                    warningIcon = AHClientUtils.getImageIcon("warning.gif");
                }
                for( int i=0; i<viewer.getReportViewCount(); i++) {
                    SwingStatusBar statusBar = (SwingStatusBar)viewer.getReportView(i).getStatusBar();
                    statusBar.setInfoMessage(warningString);
                    statusBar.setStatusIcon(warningIcon);
                }
            } catch (IllegalArgumentException ex) {
                // nothing to do, don't display any warning
            }
        }
    }

    public static void startCookieHandler() {
        try {
            // The handler is replaced only when the default is not already an InetCookieHandler,
            // so repeated calls keep the existing handler and its cookies.
            if( !(CookieHandler.getDefault() instanceof InetCookieHandler) ) {
                CookieHandler.setDefault(new InetCookieHandler());
            }
        } catch( SecurityException e ) {
            // Where setting the default handler is not permitted, the client reports it and keeps
            // running with the current handler.
            System.err.println("Unable to set the ad-hoc client cookie handler.");
        }
    }

    /**
     * Starts the client in its own frame.
     * @param args command line arguments, not used
     */
    public static void main(String[] args) {
        startCookieHandler();
        // Boolean.getBoolean reads the "nimbusOn" system property, so Nimbus is used only when it
        // is set to "true".
        if (Boolean.getBoolean("nimbusOn")) {
            try {
                UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            } catch (Exception any) {
                // ignore exception, if nimbus look and feel is not known by the system.
            }
        }
        // Turns off bold fonts in the Metal look and feel, which applies when Nimbus is not
        // active.
        UIManager.put("swing.boldMetal", Boolean.FALSE);

        AHClient client;
        try {
            // Fails here when no valid server URL is configured; the message explains the
            // -Dahserverurl parameter and main exits without a window.
            client = new AHClient();
        } catch (IllegalArgumentException e) {
            System.err.println("ERROR: " + e.getMessage()
                    + "\nPlease specify a server URL using the VM parameter -Dahserverurl=<serverUrl>");
            return;
        }

        final JFrame frame = new JFrame();
        frame.setTitle(client.wizard.getTitleText());
        frame.setContentPane(client);
        frame.setIconImage(AHClientUtils.getImageIcon("cc_16.png").getImage());
        // Closing the frame exits the JVM, which suits only this standalone launcher.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(900, 600);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        client.connect();
    }

    /**
     * Sets a cookie, that will be send to the server in every request.
     * The cookie may identify the user.
     * @param cookie the cookie value
     */
    public void setCookie(String cookie) {
        // For other handler types the cookie is silently ignored.
        if (reqHandler instanceof AHRemoteConnector) {
            ((AHRemoteConnector)reqHandler).setCookie(cookie);
        }
    }

    /**
     * @return the viewer
     */
    public SwingReportViewer getViewer() {
        return viewer;
    }

    /**
     * @return the current ad hoc wizard
     */
    public AHWizard getWizard() {
        return wizard;
    }
}
