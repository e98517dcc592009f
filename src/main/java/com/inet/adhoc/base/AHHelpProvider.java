package com.inet.adhoc.base;

import java.io.Serializable;
import java.net.URL;

/**
 * This is the configuration interface for the AdHoc help service.
 * 
 */
public interface AHHelpProvider extends Serializable {

    /**
     * This enum provides helptypes used to call up the associated help.
     *  
     */
    public enum HelpType {

          /** Help related to: Create a new Report. */
           HELP_REPORT("reporttype.html"),
         /** Help related to: Configure the DataSource. */
          HELP_DATASOURCE("datasource.html"),
         /** Help related to: Visual Linking. */
          HELP_VISUALLINKING("visuallinking.html"),
         /** Help related to: Create a new DataView, found on the DataView Editor page. */
           HELP_DATAVIEW("dataview.html"),
         /** Help related to: Selecting the Column(s). */
           HELP_COLUMN("column.html"),
         /** Help related to: Create a Filter. */
           HELP_FILTER("filter.html"),
          /** Help related to: Create Group(s). */
           HELP_GROUPS("groups.html"),
          /** Help related to: Create Summation(s). */
           HELP_SUMMARY("summary.html"),
         /** Help related to: Create a Chart. */
           HELP_CHART("chart.html"),
         /** Help related to: Create a Crosstab. */
           HELP_CROSSTAB("crosstab.html"),
         /** Help related to: Create a new MailingLabel. */
           HELP_MAILINGLABEL("mailinglabel.html"),
         /** Help related to: Create a new Document. */
           HELP_DOCUMENT("document.html"),
           /**Help related to: Create a new CSVData Report*/
           HELP_CSVDATA( "csvdata.html"),
             ;

        private final String pageFile;

        HelpType(String page) {
            pageFile = page;
        }
        
        /**
         * Returns the help file name for this HelpType.
         * @return String page
         */
        public String getPage(){
            return pageFile;
        }
    }
    
    /**
     * Called when the help page should be shown.
     * @param url URL of the help page.
     */
    void showHelp(URL url);

    /**
     * Set URL of the help page.
     */
    void setContent(URL url);

    /**
     * Hide the help page.
     */
    void hideHelp();

    /**
     * Returns the URL of the help page for the given help type.
     * @param type the help type
     * @return URL of the help page
     */
    URL getURL(HelpType type);

}
