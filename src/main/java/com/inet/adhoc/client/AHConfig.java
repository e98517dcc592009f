package com.inet.adhoc.client;

import com.inet.adhoc.base.AHConfigBase;
import com.inet.adhoc.client.config.MessageAdapter;
import com.inet.adhoc.client.config.defaultconfig.DefaultMessageAdapter;
import com.inet.adhoc.client.page.DatasourceManagerCall;
import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Konfiguration fuer eine Instanz von ah-designer.
 */
public class AHConfig extends AHConfigBase
{
    private DatasourceManagerCall datasourceManagerCall;

    private boolean viewerVisible;

    private String defaultAutor;
    
    private String name;

    private List<IRequestHandler> reqHandlers = new ArrayList<IRequestHandler>();
    
    private int activeHandlerIndex = 0;
    
    private MessageAdapter messageAdapter;

    /** Gibt an, ob der interne Authenticator genutzt werden soll **/
    private boolean internalAuthenticator = true;

    /** 
     * Mit dieser Option kann man dafür sorgen, dass leere Berichtsvorlagen bereits bei der Liste angezeigt werden.
     */
    private boolean showEmptyReportTemplates = false;
    
    public AHConfig( IRequestHandler reqHandler, IRequestFactory reqFactory, boolean viewerVisible )
    {
        super( reqHandler, reqFactory );
        this.viewerVisible = viewerVisible;
        if( reqHandler != null )
        {
            reqHandlers.add( reqHandler );
        }
        messageAdapter = new DefaultMessageAdapter();
    }

    @Override
    public IRequestHandler getReqHandler()
    {
        return reqHandlers.get(activeHandlerIndex);
    }
    
    public List<IRequestHandler> getAvailableHandlers()
    {
        return new ArrayList<IRequestHandler>(reqHandlers);
    }
    
    public void setActiveHandler(IRequestHandler handler) throws IllegalArgumentException
    {
        int index = reqHandlers.indexOf(handler);
        if( index >= 0 )
        {
            activeHandlerIndex = index;
            return;
        }
        
        throw new IllegalArgumentException("Cannot set a request handler, which was not regeistered at the configuration");
    }
    
    public void registerHandler(IRequestHandler handler)
    {
        if( reqHandlers.indexOf(handler) < 0 )
        {
            reqHandlers.add( handler );
        }
    }
    
    public boolean isViewerVisible()
    {
        return viewerVisible;
    }

    public DatasourceManagerCall getDatasourceManagerCall()
    {
        return datasourceManagerCall;
    }

    /**
     * Aufruf um den DatasourceManager anzuoeffnen.
     * 
     * @param datasourceManagerCall
     *            DatasourceManagerCall
     */
    public void setDatasourceManagerCall( DatasourceManagerCall datasourceManagerCall )
    {
        this.datasourceManagerCall = datasourceManagerCall;
    }

    public String getDefaultAutor()
    {
        return defaultAutor;
    }

    public void setDefaultAutor( String defaultAutor )
    {
        this.defaultAutor = defaultAutor;
    }

    /**
     * Setzt den Namen
     * @param name der Name
     */
    public void setName( String name )
    {
        this.name = name;
    }
    
    public String getName()
    {
        return name;
    }
    
    /**
     * Setzt den MessageAdapter, welcher verschiedene Frameworkabhaengige Nachrichten behandelt
     */
    public void setMessageAdapter(MessageAdapter messageAdapter)
    {
        if( messageAdapter != null )
        {
            this.messageAdapter = messageAdapter;
        }
    }
    
    /**
     * @return den zu benutzenden MessageAdapter
     */
    public MessageAdapter getMessageAdapter()
    {
        return messageAdapter;
    }

    /**
     * Setzt die Verwendung des internen Authenticators
     * @param useInternalAuthenticator true, wenn der interne Authenticator verwendet werden soll
     */
    public void setInternalAuthenticator( boolean useInternalAuthenticator )
    {
        this.internalAuthenticator = useInternalAuthenticator;
    }

    /**
     * @return true, wenn der interne Authenticator verwendet werden soll
     */
    public boolean isInternalAuthenticator()
    {
        return internalAuthenticator;
    }

    /**
     * legt fest, ob leere Berichte mit angezeigt werden sollen.
     * @param showEmptyReportTemplates true, wenn leere Berichte mit angezeigt werden sollen
     */
    public void setShowEmptyReportTemplates( boolean showEmptyReportTemplates )
    {
        this.showEmptyReportTemplates = showEmptyReportTemplates;
    }

    /**
     * @return true, wenn leere Berichtsvorlagen bereits bei der Liste angezeigt werden sollen
     */
    public boolean isShowEmptyReportTemplates()
    {
        return showEmptyReportTemplates;
    }
}
