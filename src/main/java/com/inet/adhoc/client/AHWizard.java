package com.inet.adhoc.client;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.AHHelpProvider;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.client.config.MessageAdapter;
import com.inet.adhoc.client.gui.SplitPaneStyler;
import com.inet.adhoc.client.gui.actions.DeleteSettingsAction;
import com.inet.adhoc.client.gui.actions.LoadDumpAction;
import com.inet.adhoc.client.gui.actions.SaveDumpAction;
import com.inet.adhoc.client.gui.actions.SaveReportAction;
import com.inet.adhoc.client.gui.actions.StoreSettingsAction;
import com.inet.adhoc.client.page.ChartPage;
import com.inet.adhoc.client.page.ColumnPage;
import com.inet.adhoc.client.page.CrosstabPage;
import com.inet.adhoc.client.page.DataViewPage;
import com.inet.adhoc.client.page.DatasourcePage;
import com.inet.adhoc.client.page.DocumentPage;
import com.inet.adhoc.client.page.FilterPage;
import com.inet.adhoc.client.page.GroupPage;
import com.inet.adhoc.client.page.MailingLabelPage;
import com.inet.adhoc.client.page.PageComponent;
import com.inet.adhoc.client.page.ReportPage;
import com.inet.adhoc.client.page.SummaryPage;
import com.inet.adhoc.client.page.VisualLinkingPage;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.ResponseException;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * The ad hoc report wizard: shows the page the server sends, a tool bar with a button per page, the Show button and the
 * actions, and talks to the server, one request after the other, off the event thread.
 */
public class AHWizard extends JPanel implements ActionListener
{
    private final AHConfig config;

    private final Map<PageType, PageComponent> pages = new EnumMap<PageType, PageComponent>( PageType.class );

    private PageComponent current;

    private final JPanel pageHost = new JPanel( new BorderLayout() );

    private final AHButtonBar buttonBar;

    private final PageToolBar pageToolBar;

    private final Action deleteAction;

    private final Map<String, ActionListener> listeners = new HashMap<String, ActionListener>();

    private SplitPaneStyler splitPaneController;

    private List<PageType> available = new ArrayList<PageType>();

    private List<PageType> enabled = new ArrayList<PageType>();

    private boolean dataViewMode;

    private boolean uploadActive;

    /** true while a response is put on a page, so the page's events are not taken as user changes */
    private boolean applying;

    private boolean reportReload;

    /** the id of the last selected entry of the report page */
    private int layoutId = Integer.MIN_VALUE;

    private final Queue<AsyncWorker<IResponse, Object>> queue = new LinkedList<AsyncWorker<IResponse, Object>>();

    private boolean busy;

    private final ActionListener updatePageListener = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            applyResponse( (IResponse)e.getSource(), true );
        }
    };

    private final ActionListener stateListener = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            readResponse( (IResponse)e.getSource() );
            updateControls();
        }
    };

    /** sends the choices of the current page a moment after the user changed them, to update the enabled pages */
    private final Timer refreshTimer = new Timer( 400, new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            actionGetPage( current.getPageType() );
        }
    } );

    private final PropertyChangeListener userDataRelay = new PropertyChangeListener()
    {
        @Override
        public void propertyChange( PropertyChangeEvent evt )
        {
            firePropertyChange( evt.getPropertyName(), evt.getOldValue(), evt.getNewValue() );
            if( evt.getOldValue() == PageType.Report && evt.getNewValue() instanceof NumberVO )
            {
                int old = layoutId;
                layoutId = ( (NumberVO)evt.getNewValue() ).getNumber().intValue();
                firePropertyChange( "PROP_LAYOUT_CHANGE", old, layoutId );
                updateControls();
            }
        }
    };

    /**
     * Creates the wizard; it talks to the server once {@link #startWizard()} is called.
     * @param config the configuration with the request handler and factory
     */
    public AHWizard( AHConfig config )
    {
        super( new BorderLayout() );
        this.config = config;
        refreshTimer.setRepeats( false );
        buttonBar = new AHButtonBar( config.isViewerVisible() );
        buttonBar.setActionListener( this );
        pageToolBar = new PageToolBar( this );
        pageToolBar.setActionListener( this );
        if( config.isViewerVisible() )
        {
            pageToolBar.add( buttonBar.getButton( "ACTION_SHOW" ) );
        }

        JToolBar actions = new JToolBar();
        actions.setFloatable( false );
        actions.add( new SaveReportAction( this, this ) );
        actions.add( new SaveDumpAction( this, this ) );
        actions.add( new LoadDumpAction( this, this ) );
        StoreSettingsAction store = new StoreSettingsAction( this );
        addPropertyChangeListener( "PROP_LAYOUT_CHANGE", store );
        actions.add( store );
        JButton delete = new JButton();
        deleteAction = new DeleteSettingsAction( this, delete );
        delete.setAction( deleteAction );
        actions.add( delete );
        Action help = new AbstractAction( Msg.getMsg( "Help" ) )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                AHHelpProvider provider = getConfig().getHelpProvider();
                if( provider != null && current != null )
                {
                    provider.showHelp( provider.getURL( AHBaseUtils.mapPageToHelpType( current.getPageType() ) ) );
                }
            }
        };
        JButton helpButton = new JButton( help );
        helpButton.setFocusable( false );
        actions.add( helpButton );
        helpButton.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ), "help" );
        helpButton.getActionMap().put( "help", help );
        updateControls();

        JPanel north = new JPanel( new BorderLayout() );
        north.add( pageToolBar, BorderLayout.CENTER );
        north.add( actions, BorderLayout.EAST );
        add( north, BorderLayout.NORTH );
        add( pageHost, BorderLayout.CENTER );
        add( buttonBar, BorderLayout.SOUTH );

        if( config.isInternalAuthenticator() )
        {
            HttpAuthPanel.install( this );
        }
    }

    /**
     * @return the configuration of this wizard
     */
    public AHConfig getConfig()
    {
        return config;
    }

    /**
     * @return the bar with the Show button and, without viewer, the Back, Next, Finish and Cancel buttons
     */
    public AHButtonBar getButtonBar()
    {
        return buttonBar;
    }

    /**
     * @param controller the controller of the split pane that holds this wizard
     */
    public void setSplitPaneController( SplitPaneStyler controller )
    {
        this.splitPaneController = controller;
    }

    /**
     * Registers the listener for a command of the button bar; for ACTION_SHOW and ACTION_FINISH its event source is the
     * server's response to the current choices.
     * @param listener the listener
     * @param actionCommand the command, e.g. "ACTION_SHOW"
     */
    public void setActionListener( ActionListener listener, String actionCommand )
    {
        listeners.put( actionCommand, listener );
    }

    /**
     * @return the page shown, or null before the server sent the first page
     */
    public PageComponent getCurrentPageComponent()
    {
        return current;
    }

    /**
     * Returns the component of a page.
     * @param type the page type
     * @param create true to create the component if it does not exist yet
     * @return the component, or null
     */
    public PageComponent getPageComponent( PageType type, boolean create )
    {
        PageComponent page = pages.get( type );
        if( page == null && create )
        {
            switch( type )
            {
                case Report: page = new ReportPage( this ); break;
                case Datasource: page = new DatasourcePage( this ); break;
                case VisualLinking: page = new VisualLinkingPage( this ); break;
                case DataView: page = new DataViewPage( this ); break;
                case Column: page = new ColumnPage( this, config.isViewerVisible() ); break;
                case Filter: page = new FilterPage( this ); break;
                case Groups: page = new GroupPage( this ); break;
                case Summary: page = new SummaryPage( this ); break;
                case Chart: page = new ChartPage( this ); break;
                case Crosstab: page = new CrosstabPage( this ); break;
                case MailingLabel: page = new MailingLabelPage( this ); break;
                case Document: page = new DocumentPage( this ); break;
                default: page = null;
            }
            if( page != null )
            {
                page.addPropertyChangeListener( "PROP_USER_DATA_CHANGE", userDataRelay );
                pages.put( type, page );
            }
        }
        return page;
    }

    /**
     * @return the title for the window: the product name, the selected report and the current page
     */
    public String getTitleText()
    {
        StringBuilder title = new StringBuilder( Msg.getMsg( "Wizard.title" ) );
        ReportPage report = (ReportPage)pages.get( PageType.Report );
        if( report != null && report.getSelectedReportName() != null )
        {
            title.append( " - " ).append( report.getSelectedReportName() );
        }
        if( current != null )
        {
            title.append( " - " ).append( Msg.getMsg( current.getPageType().getI18nKey() ) );
        }
        return title.toString();
    }

    /**
     * Starts the conversation with the active request handler of the configuration.
     */
    public void startWizard()
    {
        refreshTimer.stop();
        reportReload = false;
        layoutId = Integer.MIN_VALUE;
        send( config.getReqFactory().createInitRequest( config.getReqHandler().getUserLocale() ), updatePageListener, "Init" );
    }

    /**
     * Called by the pages when the user changed them.
     * @param pageType the type of the changed page
     */
    public void firePageChange( PageType pageType )
    {
        if( !applying && current != null && current.getPageType() == pageType )
        {
            refreshTimer.restart();
        }
    }

    /**
     * @return true if the report's data comes from a data view, as the server said last
     */
    public boolean isDataViewMode()
    {
        return dataViewMode;
    }

    /**
     * @return true if the server accepts uploads of CSV data
     */
    public boolean isUploadActive()
    {
        return uploadActive;
    }

    /**
     * @return true if the active request handler talks to a remote server
     */
    public boolean isRemote()
    {
        return config.getReqHandler().isRemote();
    }

    /**
     * Handles the commands of the button bar, the page tool bar and the pages.
     * @param e the event; its command is ACTION_NEXT, ACTION_BACK, ACTION_SHOW, ACTION_FINISH, ACTION_CANCEL or a
     *            page type name
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        String command = e.getActionCommand();
        switch( command )
        {
            case "ACTION_NEXT":
            case "ACTION_BACK":
            {
                final int step = command.equals( "ACTION_NEXT" ) ? 1 : -1;
                // the enabled pages may depend on the choice just made, so ask the server first
                sendCurrentPage( new ActionListener()
                {
                    @Override
                    public void actionPerformed( ActionEvent ev )
                    {
                        stateListener.actionPerformed( ev );
                        PageType next = neighbour( step );
                        if( next != null )
                        {
                            actionShowPage( next );
                        }
                    }
                }, "GetPage", false );
                break;
            }
            case "ACTION_SHOW":
            case "ACTION_FINISH":
            {
                final ActionListener listener = listeners.get( command );
                sendCurrentPage( new ActionListener()
                {
                    @Override
                    public void actionPerformed( ActionEvent ev )
                    {
                        stateListener.actionPerformed( ev );
                        if( listener != null )
                        {
                            listener.actionPerformed( ev );
                        }
                    }
                }, command, true );
                break;
            }
            case "ACTION_CANCEL":
            {
                if( listeners.get( command ) != null )
                {
                    listeners.get( command ).actionPerformed( e );
                }
                break;
            }
            default:
                actionShowPage( PageType.valueOf( command ) );
        }
    }

    /**
     * Sends a request after the ones waiting; the listener gets the response as event source on the event thread.
     * @param request the request
     * @param listener the listener of the response
     * @param name the command of the listener's event
     */
    public void executeRequest( IRequest request, ActionListener listener, String name )
    {
        send( request, listener, name );
    }

    /**
     * @return a listener that shows the response it gets as event source as the wizard's new page
     */
    public ActionListener getUpdatePageListener()
    {
        return updatePageListener;
    }

    /**
     * Sends the choices of a page to the server.
     * @param type the page type
     */
    public void actionGetPage( PageType type )
    {
        refreshTimer.stop();
        VO choices = getPageComponent( type, false ).getUserChoices();
        send( config.getReqFactory().createPageRequest( type, type, choices, false ), stateListener, "GetPage" );
    }

    /**
     * Shows an error, or the message of a server message, with the configuration's message adapter.
     * @param t the error
     */
    public void showException( Throwable t )
    {
        boolean message = t instanceof ResponseException && ( (ResponseException)t ).getType() == ResponseException.TYPE_MESSAGE;
        config.getMessageAdapter().showMessage( this, Msg.getMsg( "Wizard.title" ), t.getMessage(), message ? null : t,
                                                message ? MessageAdapter.TYPE_INFO : MessageAdapter.TYPE_ERROR );
    }

    /**
     * Loads the data of a page again from the server.
     * @param type the page type, null for the current page
     * @param show true to show the page, false to only update its data
     */
    public void reloadPage( PageType type, final boolean show )
    {
        type = type != null ? type : current.getPageType();
        if( type == PageType.Report )
        {
            reportReload = false;
        }
        send( config.getReqFactory().createReloadRequest( type ), new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                applyResponse( (IResponse)e.getSource(), show );
            }
        }, "UpdatePage" );
    }

    /**
     * Lets the report page load its data again the next time it is shown.
     */
    public void enqueueReportPageReload()
    {
        reportReload = true;
    }

    /**
     * Asks the server for a page, sending the choices of the current page.
     * @param type the requested page
     */
    private void actionShowPage( PageType type )
    {
        refreshTimer.stop();
        PageType from = current != null ? current.getPageType() : type;
        VO choices = current != null ? current.getUserChoices() : null;
        send( config.getReqFactory().createPageRequest( from, type, choices, false ), updatePageListener, "GetPage" );
    }

    /**
     * Sends the choices of the current page, which answers the available and enabled pages.
     * @param listener the listener of the response
     * @param name the command of the listener's event
     * @param preview true for the preview request, which also prepares the report
     */
    private void sendCurrentPage( ActionListener listener, String name, boolean preview )
    {
        refreshTimer.stop();
        if( current != null )
        {
            PageType type = current.getPageType();
            send( config.getReqFactory().createPageRequest( type, type, current.getUserChoices(), preview ), listener,
                  name );
        }
    }

    /**
     * Finds the page for Next or Back, skipping the pages of the other way to the data: a data view, or a datasource
     * with linked tables.
     * @param step 1 for the next, -1 for the previous page
     * @return the nearest enabled page in that direction, or null
     */
    private PageType neighbour( int step )
    {
        PageType type = current.getPageType();
        boolean linking = type == PageType.Datasource || type == PageType.VisualLinking;
        boolean viewPath = type == PageType.DataView || dataViewMode && !linking;
        PageType[] types = PageType.values();
        for( int i = type.ordinal() + step; i >= 0 && i < types.length; i += step )
        {
            linking = types[i] == PageType.Datasource || types[i] == PageType.VisualLinking;
            if( enabled.contains( types[i] ) && !( viewPath ? linking : types[i] == PageType.DataView ) )
            {
                return types[i];
            }
        }
        return null;
    }

    /**
     * Puts the page of a response on its component; the page data first, then the user choices.
     * @param response the response
     * @param show true to show the page
     */
    private void applyResponse( IResponse response, boolean show )
    {
        readResponse( response );
        Page page = response.getCurrentPage();
        PageComponent component = getPageComponent( page.getPageType(), true );
        if( response.getProperties() != null )
        {
            for( Map.Entry<String, XMLSerializable> entry : response.getProperties().entrySet() )
            {
                component.putClientProperty( entry.getKey(), entry.getValue() );
            }
        }
        applying = true;
        try
        {
            component.setPageData( page.getPageData() );
            component.setUserChoices( page.getUserChoices() );
        }
        finally
        {
            applying = false;
        }
        if( show )
        {
            if( component != current )
            {
                pageHost.removeAll();
                pageHost.add( component, BorderLayout.CENTER );
                current = component;
                pageHost.revalidate();
                pageHost.repaint();
            }
            updateControls();
            if( reportReload && current.getPageType() == PageType.Report )
            {
                reloadPage( PageType.Report, true );
            }
            firePropertyChange( "PROP_PAGE_CHANGE", null, current.getPageType() );
        }
    }

    /**
     * Takes the page lists and the modes of a response.
     * @param response the response
     */
    private void readResponse( IResponse response )
    {
        available = response.getAvailablePageTypes();
        enabled = response.getEnabledPageTypes();
        Map<String, XMLSerializable> props = response.getProperties();
        if( props != null && props.get( "KEY_DATAVIEW_MODE" ) != null )
        {
            dataViewMode = ( (XMLSerializableBoolean)props.get( "KEY_DATAVIEW_MODE" ) ).getValue();
        }
        if( props != null && props.get( "KEY_UPLOAD_LIMIT" ) != null )
        {
            uploadActive = AHConstants.UploadStatus.COMPLETE.name().equals(
                    ( (XMLSerializableString)props.get( "KEY_UPLOAD_LIMIT" ) ).getValue() );
        }
    }

    /**
     * Shows and enables the tool bar buttons, Back and Next, and the delete action as the last response allows.
     */
    private void updateControls()
    {
        PageType type = current != null ? current.getPageType() : PageType.Report;
        pageToolBar.updateButtons( available, enabled, type );
        pageToolBar.repaint();
        buttonBar.getButton( "ACTION_BACK" ).setEnabled( current != null && neighbour( -1 ) != null );
        buttonBar.getButton( "ACTION_NEXT" ).setEnabled( current != null && neighbour( 1 ) != null );
        VO choice = type == PageType.Report && current != null ? current.getUserChoices() : null;
        deleteAction.setEnabled( choice != null && AHConstants.LayoutType.getType(
                ( (NumberVO)choice ).getNumber().intValue() ) == AHConstants.LayoutType.STORED );
    }

    /**
     * Queues a request; it is sent through the lock pane when the ones before it are answered.
     * @param request the request
     * @param listener the listener of the response, or null
     * @param name the command of the listener's event
     */
    private void send( final IRequest request, final ActionListener listener, final String name )
    {
        queue.add( new AsyncWorker<IResponse, Object>()
        {
            @Override
            public IResponse call() throws Exception
            {
                return config.getReqHandler().handleRequest( request, false );
            }

            @Override
            public void onSuccess( IResponse response )
            {
                try
                {
                    if( listener != null )
                    {
                        listener.actionPerformed( new ActionEvent( response, ActionEvent.ACTION_PERFORMED, name ) );
                    }
                }
                finally
                {
                    sendNext();
                }
            }

            @Override
            public void onFailure( Throwable exception )
            {
                try
                {
                    showException( exception );
                }
                finally
                {
                    sendNext();
                }
            }

            @Override
            public void onCancel()
            {
                sendNext();
            }
        } );
        if( !busy )
        {
            sendNext();
        }
    }

    /**
     * Sends the next waiting request, if any.
     */
    private void sendNext()
    {
        AsyncWorker<IResponse, Object> worker = queue.poll();
        busy = worker != null;
        if( busy )
        {
            LockPane.call( this, worker );
        }
    }
}
