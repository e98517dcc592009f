package com.inet.adhoc.client.gui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;

/**
 * Gives the split panes of the client a common look and places the divider of the split pane between wizard and
 * preview.
 */
public class SplitPaneStyler {

    private final JSplitPane splitPane;

    /**
     * Creates a controller for the divider of the split pane.
     *
     * @param splitPane the split pane
     */
    public SplitPaneStyler( JSplitPane splitPane ) {
        this.splitPane = splitPane;
    }

    /**
     * Places the divider so that the top side gets the preferred size of its component, but at least the given size.
     *
     * @param position the side: "top"
     * @param value the minimum size of that side in pixels
     */
    public void setDividerPosition( String position, int value ) {
        // Uses the preferred height for a vertical split and the preferred width for a horizontal
        // one.
        boolean vertical = splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT;
        Component comp = splitPane.getTopComponent();
        int size = comp == null ? 0 : vertical ? comp.getPreferredSize().height : comp.getPreferredSize().width;
        // The size is never below the given minimum. For example, a preferred size of 120 and a
        // value of 200 give 200, and a missing top component gives just the value.
        size = Math.max( size, value );
        splitPane.setDividerLocation( size );
    }

    /**
     * Gives the split pane the look of the client: no border, a small divider and continuous layout.
     *
     * @param splitPane the split pane
     */
    public static void style( JSplitPane splitPane ) {
        splitPane.setBorder( BorderFactory.createEmptyBorder() );
        // The divider is 5 pixels wide.
        splitPane.setDividerSize( 5 );
        splitPane.setContinuousLayout( true );
    }

}
