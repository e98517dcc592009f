package com.inet.shared.loader;

import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.jnlp.DownloadService;
import javax.jnlp.DownloadServiceListener;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.SwingUtilities;

/**
 * A {@link ResponseCache} implementation that use the JNLP DownloadService to load GET requests via http. It never
 * caches a response itself.
 */
class JnlpResponseCache extends ResponseCache {

    private final DownloadService downloadService;

    private final DownloadServiceListener silentListener;

    private final ThreadLocal<Object> ACTIVE_CALL = new ThreadLocal<>();

    private static AsyncProgressListener progressListener;

    private static boolean traceEnabled = false;

    static {
        try {
            String option = System.getProperty( "javaplugin.trace.option" );
            if( option != null ) {
                traceEnabled = Integer.parseInt( option ) >= 2;
            } else {
                traceEnabled = Boolean.getBoolean( "jnlp.classloader.debug" );
            }
        } catch( Throwable t ) {
            t.printStackTrace();
            System.err.println( "NO LOGGING OF JNLPCACHE AVAILABLE!" );
        }
    }

    /**
     * new instance, stores the JNLP service
     *
     * @throws NoClassDefFoundError thrown if the JNLP DownloadService is not available
     */
    private JnlpResponseCache() throws NoClassDefFoundError {
        try {
            downloadService = (DownloadService)ServiceManager.lookup( "javax.jnlp.DownloadService" );
            silentListener = new DownloadServiceListener() {

                /*
                 * (non-Javadoc)
                 * @see javax.jnlp.DownloadServiceListener#downloadFailed(java.net.URL, java.lang.String)
                 */
                public void downloadFailed( URL url, String version ) {
                    // ignore
                }

                /*
                 * (non-Javadoc)
                 * @see javax.jnlp.DownloadServiceListener#progress(java.net.URL, java.lang.String, long, long, int)
                 */
                public void progress( URL url, String version, long readSoFar, long total, int overallPercent ) {
                    // ignore
                }

                /*
                 * (non-Javadoc)
                 * @see javax.jnlp.DownloadServiceListener#upgradingArchive(java.net.URL, java.lang.String, int, int)
                 */
                public void upgradingArchive( URL url, String version, int patchPercent, int overallPercent ) {
                    // ignore
                }

                /*
                 * (non-Javadoc)
                 * @see javax.jnlp.DownloadServiceListener#validating(java.net.URL, java.lang.String, long, long, int)
                 */
                public void validating( URL url, String version, long entry, long total, int overallPercent ) {
                    // ignore
                }
            };
            if( traceEnabled ) {
                System.out.println( "JnlpResponseCache: DownloadService is " + downloadService );
            }
        } catch( UnavailableServiceException ex ) {
            throw new NoClassDefFoundError( ex.toString() );
        }
    }

    /**
     * Activate this class as ResponseCache of Java. Throw a exception if not JNLP is not available
     *
     * @param listener listener to inform about the progress of downloading data
     * @throws NoClassDefFoundError thrown if this class is used but JNLP does not available
     */
    static void install( AsyncProgressListener listener ) throws NoClassDefFoundError {
        if( traceEnabled ) {
            System.out.println( "JnlpResponseCache: Initializing" );
        }
        progressListener = listener;
        // get the default cache
        if( ResponseCache.getDefault() == null ) {
            if( traceEnabled ) {
                System.out.println( "JnlpResponseCache: No default cache, setting instance of JnlpResponseCache" );
            }
            ResponseCache.setDefault( new JnlpResponseCache() );
        } else {
            if( traceEnabled ) {
                System.out.println( "JnlpResponseCache: Using cache instance '" + ResponseCache.getDefault() + "'" );
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.net.ResponseCache#get(java.net.URI, java.lang.String, java.util.Map)
     */
    @Override
    public CacheResponse get( URI uri, String rqstMethod, Map<String, List<String>> rqstHeaders )
                    throws IOException {
        if( traceEnabled ) {
            System.out.println( "JnlpResponseCache: Get call for uri:" + uri + ", rqstMethod:" + rqstMethod );
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see java.net.ResponseCache#put(java.net.URI, java.net.URLConnection)
     */
    @Override
    public CacheRequest put( URI uri, URLConnection conn ) throws IOException {
        if( traceEnabled ) {
            System.out.println( "JnlpResponseCache: Put call for uri:" + uri );
        }
        try {
            conn.getRequestProperties();
        } catch( IllegalStateException e ) {
            // Already connected
            if( traceEnabled ) {
                System.out.println( "JnlpResponseCache: IllegalStateException, already connected" );
            }
            return null;
        }
        // do not cache any request other than "GET" or if we get a recursive
        // call
        try {
            if( !"GET".equals( ((HttpURLConnection)conn).getRequestMethod() ) ) {
                if( traceEnabled ) {
                    System.out.println( "JnlpResponseCache: No GET method" );
                }
                return null;
            }
        } catch( Exception e ) {
            // ignore
            if( traceEnabled ) {
                System.out.println( "JnlpResponseCache: Exception: " + e.toString() );
            }
            return null;
        }
        if( ACTIVE_CALL.get() == null ) {
            if( traceEnabled ) {
                System.out.println( "JnlpResponseCache: Not calling for this cache" );
            }
            try {
                ACTIVE_CALL.set( this );
                URL url = uri.toURL();
                DownloadServiceListener listener;
                if( !url.getPath().endsWith( ".jar" ) || SwingUtilities.isEventDispatchThread() ) {
                    // only jar files loaded outside the EDT report their progress
                    listener = silentListener;
                } else {
                    listener = progressListener != null ? progressListener : downloadService.getDefaultProgressWindow();
                }
                if( traceEnabled ) {
                    System.out.println( "JnlpResponseCache: Loading resource via service: " + url );
                }
                // load via the JNLP download service
                downloadService.loadResource( url, null, listener );
            } finally {
                ACTIVE_CALL.set( null );
            }
        }
        // never cache
        if( traceEnabled ) {
            System.out.println( "JnlpResponseCache: PUT finished normally" );
        }
        return null;
    }
}
