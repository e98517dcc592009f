package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Stand-in for the i-net report viewer library's <code>SwingReportViewer</code>: holds report views as tabs below a
 * tool bar.
 */
public class SwingReportViewer extends JPanel
{
    private final ViewerToolBar toolBar = new ViewerToolBar();

    private final JTabbedPane tabs = new JTabbedPane();

    private final List<ReportView> views = new ArrayList<>();

    /**
     * Creates a viewer without report views.
     */
    public SwingReportViewer()
    {
        super( new BorderLayout() );
        add( toolBar.getComponent(), BorderLayout.NORTH );
        add( tabs, BorderLayout.CENTER );
    }

    /**
     * Creates the view for a report; override to change or watch the view.
     * 
     * @param renderData the source of the pages
     * @return a new {@link SwingReportView}
     */
    public ReportView createReportView( RenderData renderData )
    {
        return new SwingReportView( renderData );
    }

    /**
     * Creates a view with {@link #createReportView(RenderData)}, adds it as a tab and starts loading its pages.
     * 
     * @param renderData the source of the pages
     */
    public void addNewReportView( RenderData renderData )
    {
        ReportView view = createReportView( renderData );
        String title = renderData.getReportTitle();
        views.add( view );
        tabs.addTab( title == null ? "Report" : title, (Component)view );
        tabs.setSelectedIndex( views.size() - 1 );
        view.refresh();
    }

    /**
     * @return the count of report views
     */
    public int getReportViewCount()
    {
        return views.size();
    }

    /**
     * @param index the index of the view
     * @return the report view at the index
     */
    public ReportView getReportView( int index )
    {
        return views.get( index );
    }

    /**
     * Removes the report view at the index.
     * 
     * @param index the index of the view
     */
    public void closeReportView( int index )
    {
        views.remove( index );
        tabs.removeTabAt( index );
    }

    /**
     * @return the tool bar of this viewer
     */
    public ViewerToolBar getToolBar()
    {
        return toolBar;
    }
}
