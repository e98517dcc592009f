package com.inet.adhoc.client;

import com.inet.error.HasErrorCode;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * An exception from the client-side.
 *
 */
public class ClientException extends Exception implements HasErrorCode {
    /**
     * Kept in its own field because the superclass is never given the message; getMessage and
     * getLocalizedMessage both return it.
     */
    private final String message;
    private final String details;
    private final int errorCode;

    /**
     * Creates a new Exception.
     *
     * @param message the message of this {@link Exception}. Must be localized.
     * @param details the details of this {@link Exception}
     * @param errorCode the error code
     */
    public ClientException(String message, String details, int errorCode) {
        this.message = message;
        this.details = details;
        this.errorCode = errorCode;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Throwable#getLocalizedMessage()
     */
    @Override
    public String getLocalizedMessage() {
        return message;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Throwable#printStackTrace()
     */
    @Override
    public void printStackTrace() {
        // Prints only the details text, never the stack frames, so details stand in for the trace
        // wherever this exception is logged this way.
        System.err.println(details);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
     */
    @Override
    public void printStackTrace(PrintStream s) {
        // Uses print, not println, so unlike the no-argument variant no line break follows the
        // details.
        s.print(details);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
     */
    @Override
    public void printStackTrace(PrintWriter s) {
        s.print(details);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Throwable#toString()
     */
    @Override
    public String toString() {
        // Unlike the default Throwable text, this has no class name: the message, a line break,
        // then the details.
        return message + "\n" + details;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }
}
