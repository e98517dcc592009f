package com.inet.viewer;

import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Stand-in for the i-net report viewer library's <code>JErrorDialog</code>: shows an error message, with its details
 * in a scrollable text area.
 */
public class JErrorDialog
{
    /**
     * @param parent the parent of the dialog
     * @param th the error
     */
    public static void showError( Component parent, Throwable th )
    {
        showError( parent, null, th );
    }

    /**
     * @param parent the parent of the dialog
     * @param title the title of the dialog, or null
     * @param th the error; its stack trace is the details
     */
    public static void showError( Component parent, String title, Throwable th )
    {
        StringWriter trace = new StringWriter();
        th.printStackTrace( new PrintWriter( trace ) );
        showError( parent, title, th.getMessage() != null ? th.getMessage() : th.toString(), trace.toString() );
    }

    /**
     * @param parent the parent of the dialog
     * @param msg the message
     * @param details the details, or null
     */
    public static void showError( Component parent, String msg, String details )
    {
        showError( parent, null, msg, details );
    }

    /**
     * @param parent the parent of the dialog
     * @param title the title of the dialog, or null
     * @param msg the message
     * @param details the details, or null
     */
    public static void showError( Component parent, String title, String msg, String details )
    {
        Object message = msg;
        if( details != null )
        {
            JScrollPane scroll = new JScrollPane( new JTextArea( details ) );
            scroll.setPreferredSize( new Dimension( 500, 200 ) );
            message = new Object[] { msg, scroll };
        }
        JOptionPane.showMessageDialog( parent, message, title != null ? title : "Error", JOptionPane.ERROR_MESSAGE );
    }
}
