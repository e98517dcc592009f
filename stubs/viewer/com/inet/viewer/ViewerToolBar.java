package com.inet.viewer;

import java.awt.Component;

import javax.swing.JToolBar;

/**
 * Stand-in for the tool bar of the i-net report viewer library's <code>SwingReportViewer</code>.
 */
public class ViewerToolBar
{
    private final JToolBar toolBar = new JToolBar();

    /**
     * @return the component of the tool bar
     */
    public Component getComponent()
    {
        return toolBar;
    }
}
