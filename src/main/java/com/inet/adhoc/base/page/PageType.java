package com.inet.adhoc.base.page;

/**
 * The pages of the wizard, in the order of the tool bar, followed by the types only used for requests.
 */
public enum PageType
{
    Report, Datasource, VisualLinking, DataView, Column, Filter, Groups, Summary, Chart, Crosstab, MailingLabel, Document,
    CSVData, ReportInfo;

    /**
     * @return the message key of the page name
     */
    public String getI18nKey()
    {
        return "PageType." + name();
    }
}
