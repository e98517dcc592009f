package com.inet.viewer;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Stand-in for the i-net report viewer library's <code>SwingStatusBar</code>: shows a message and an icon below a
 * report view.
 */
public class SwingStatusBar extends JPanel
{
    private final JLabel label = new JLabel( " " );

    /**
     * Creates an empty status bar.
     */
    public SwingStatusBar()
    {
        super( new BorderLayout() );
        add( label, BorderLayout.CENTER );
    }

    /**
     * @param msg the message to show
     */
    public void setInfoMessage( String msg )
    {
        label.setText( msg == null || msg.isEmpty() ? " " : msg );
    }

    /**
     * @param icon the icon to show, or null for none
     */
    public void setStatusIcon( Icon icon )
    {
        label.setIcon( icon );
    }
}
