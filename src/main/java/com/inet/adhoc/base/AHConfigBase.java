package com.inet.adhoc.base;

import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;

import java.io.Serializable;

/**
 * The config base class holds all the settings that are needed independent from the
 * system were the AdHoc system runs.<br>
 *
 */
public class AHConfigBase implements Serializable { // NO_UCD

    private IRequestHandler reqHandler;
    private IRequestFactory reqFactory;
    private AHHelpProvider helpProvider;

    /**
     * Create a config instance.
     * @param reqHandler IRequestHandler which will be called for each request created per referred request factory
     * @param reqFactory IRequestFactory will be asked to create a request each time
     */
    public AHConfigBase(IRequestHandler reqHandler, IRequestFactory reqFactory) {
        this.reqHandler = reqHandler;
        this.reqFactory = reqFactory;
    }

    /**
     * Read the request factory.
     * @return IRequestFactory
     */
    public IRequestFactory getReqFactory() {
        return reqFactory;
    }

    /**
     * Read the request handler.
     * @return IRequestHandler
     */
    public IRequestHandler getReqHandler() {
        return reqHandler;
    }

    /**
     * The help provider.
     * @return the help provider
     */
    public AHHelpProvider getHelpProvider() {
        return helpProvider;
    }

    /**
     * Set the help provider for the AdHoc
     * @param helpProvider the help provider
     */
    public void setHelpProvider(AHHelpProvider helpProvider) {
        this.helpProvider = helpProvider;
    }
}
