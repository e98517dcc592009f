package com.inet.viewer;

/**
 * Stand-in for the i-net report viewer library's <code>ReportView</code>: a view showing the pages of one report.
 */
public interface ReportView
{
    /**
     * @return 0 or 1 while loading, 2 when done, -1 after an error or a cancel
     */
    int getLoadingStatus();

    /**
     * @return the source of the shown pages
     */
    RenderData getReportData();

    /**
     * Loads the pages again.
     */
    void refresh();

    /**
     * Stops loading the pages.
     */
    void cancel();

    /**
     * @return the status bar of this view
     */
    SwingStatusBar getStatusBar();
}
