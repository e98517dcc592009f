package com.inet.guilib;

import javax.swing.JPanel;

/**
 * A panel that is put into the JRootPane as glassPane to make the UI locked or block mouse events.
 */
public class LockingGlassPane extends JPanel
{

    /**
     * Create a new instance of the glassPane. It is a panel with a null layout.
     */
    public LockingGlassPane()
    {
        super( null );
    }
}
