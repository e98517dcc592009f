package com.inet.adhoc.client.config;

import java.awt.Component;

/**
 * This interface is used to show dialogs and messages to the users.
 *
 */
public interface MessageAdapter {

    /**
     * Type of the message is an error.
     */
    public static final int TYPE_ERROR = 0;

    /**
     * Type of the message is an information.
     */
    public static final int TYPE_INFO = 1;

    /**
     * Type of the message is a warning.
     */
    public static final int TYPE_WARNING = 2;

    /**
     * Shows a message dialog or an error dialog for the exception.
     * 
     * @param parent the parent component of the message
     * @param title the title of the message box
     * @param msg the message
     * @param exc the exception
     * @param type of the message
     */
    void showMessage(Component parent, String title, String msg, Throwable exc, int type);

    /**
     * Shows an error dialog with details.
     * 
     * @param parent the parent component of the message
     * @param title the title of the message box
     * @param msg the message
     * @param details the details for the message
     * @param type of the message
     */
    void showMessage(Component parent, String title, String msg, String details, int type);
}
