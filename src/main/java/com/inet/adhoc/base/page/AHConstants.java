package com.inet.adhoc.base.page;

/**
 * Constants shared by client and server.
 */
public interface AHConstants
{
    /**
     * Kind of an entry of the report page, given by the range of its id.
     */
    enum LayoutType
    {
        /** a report layout offered by the server, ids 0..999 */
        LAYOUT,
        /** an entry of the history, ids 1000..1999 */
        HISTORY,
        /** stored settings, ids 2000 and up */
        STORED;

        /**
         * @param id the id of a report type
         * @return the kind of the entry
         */
        public static LayoutType getType( int id )
        {
            return id < 1000 ? LAYOUT : id < 2000 ? HISTORY : STORED;
        }
    }

    /**
     * If uploads are possible, sent as value of the property KEY_UPLOAD_LIMIT.
     */
    enum UploadStatus
    {
        /** no upload possible */
        NONE,
        /** uploads are possible */
        COMPLETE
    }
}
