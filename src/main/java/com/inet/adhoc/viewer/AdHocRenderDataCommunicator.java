package com.inet.adhoc.viewer;

import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.io.ResponseException;

import java.util.Properties;

/**
 * Calls methods of the render data on the server and returns their results.
 */
public interface AdHocRenderDataCommunicator
{
    /**
     * @param method the name of the method
     * @param params the parameters
     * @throws ResponseException if the server reports an error
     */
    void execute( String method, XMLSerializable... params ) throws ResponseException;

    /**
     * @param method the name of the method
     * @param params the parameters
     * @return the result
     * @throws ResponseException if the server reports an error
     */
    boolean getBooleanResult( String method, XMLSerializable... params ) throws ResponseException;

    /**
     * @param method the name of the method
     * @param params the parameters
     * @return the result
     * @throws ResponseException if the server reports an error
     */
    byte[] getByteArrayResult( String method, XMLSerializable... params ) throws ResponseException;

    /**
     * @param method the name of the method
     * @param params the parameters
     * @return the result
     * @throws ResponseException if the server reports an error
     */
    int getIntResult( String method, XMLSerializable... params ) throws ResponseException;

    /**
     * @param method the name of the method
     * @param params the parameters
     * @return the result
     * @throws ResponseException if the server reports an error
     */
    Properties getPropertiesResult( String method, XMLSerializable... params ) throws ResponseException;

    /**
     * @param method the name of the method
     * @param params the parameters
     * @return the result
     * @throws ResponseException if the server reports an error
     */
    String getStringResult( String method, XMLSerializable... params ) throws ResponseException;

    /**
     * @return a communicator for a copy of the render data
     * @throws ResponseException if the server reports an error
     */
    AdHocRenderDataCommunicator getCopy() throws ResponseException;
}
