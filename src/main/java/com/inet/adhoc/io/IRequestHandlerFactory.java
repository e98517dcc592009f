package com.inet.adhoc.io;

import com.inet.adhoc.base.model.PasswordData;
import com.inet.annotations.InternalApi;

import java.util.Locale;

import javax.management.ServiceNotFoundException;

/**
 * This is the factory to get an instance of the java RequestHandler.
 *
 */
@InternalApi
public abstract class IRequestHandlerFactory
{
    private static IRequestHandlerFactory instance;

    /**
     * If the service is enabled
     *
     * @return boolean true, if the service enabled
     */
    public abstract boolean isServiceEnabled();

    /**
     * Create the java Request Handler
     *
     * @param locale the locale
     * @return RequestHandler
     * @throws ServiceNotFoundException if the service could not created and started
     */
    public abstract IRequestHandler createRequestHandler( Locale locale ) throws ServiceNotFoundException;
    
    /**
     * Create the java Request Handler
     *
     * @param locale the locale
     * @param passwordData the password data
     * @return RequestHandler
     * @throws ServiceNotFoundException if the service could not created and started
     */
    public abstract IRequestHandler createRequestHandler( Locale locale, PasswordData passwordData ) throws ServiceNotFoundException;

    /**
     * Update the path resolver that will be used for the adhoc request handler
     * @param pathResolver path resolver to be used
     */
    public abstract void updatePathResovler( IPathResolver pathResolver );
    
    /**
     * Shut down adhoc
     */
    public abstract void shutDown();
    
    /**
     * Restart adhoc
     */
    public abstract void restart();


    /**
     * @return the static factory instance
     */
    public static IRequestHandlerFactory getStaticInstance()
    {
        return instance;
    }

    /**
     * Set the static factory instance.
     * @param staticInstance that should be used
     */
    public static void setStaticInstance( IRequestHandlerFactory staticInstance )
    {
        instance = staticInstance;
    }
}
