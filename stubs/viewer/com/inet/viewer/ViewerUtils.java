package com.inet.viewer;

import java.awt.Desktop;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.KeyStroke;

/**
 * Stand-in for the i-net report viewer library's <code>ViewerUtils</code>.
 */
public class ViewerUtils
{
    /**
     * @param ks a key stroke
     * @return the text of the key stroke, for example "Ctrl+F5" or "F5"
     */
    public static String keyStrokeToString( KeyStroke ks )
    {
        String modifiers = InputEvent.getModifiersExText( ks.getModifiers() );
        String key = KeyEvent.getKeyText( ks.getKeyCode() );
        return modifiers.isEmpty() ? key : modifiers + "+" + key;
    }

    /**
     * Opens the document in the browser of the system.
     * 
     * @param url the document
     */
    public static void showDocumentOldMethod( URL url )
    {
        try
        {
            Desktop.getDesktop().browse( url.toURI() );
        }
        catch( Exception e )
        {
            JErrorDialog.showError( null, e );
        }
    }
}
