package com.inet.adhoc.base.model;

/**
 * The commands a client sends to the server.
 */
public enum AHCommand
{
    Init, GetPage, GetAvailablePages, UpdatePage, GetTableSourceDetails, Preview, GetUpdatedDatasources, DataUpload,
    StoreSettings, RemoveSettings, LoadDump, ReportInfo, CreateEngine;

    /**
     * @return true if the server does not need the page data of a request with this command, so it is not sent
     */
    public boolean canRemovePageData()
    {
        // the table list of GetTableSourceDetails and the dump of LoadDump travel as page data
        return this != GetTableSourceDetails && this != LoadDump;
    }
}
