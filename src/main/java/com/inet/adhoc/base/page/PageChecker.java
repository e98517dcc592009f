package com.inet.adhoc.base.page;

/**
 * Check of the user's choices before a preview; the server sends the result as response property KEY_WARNING.
 */
public interface PageChecker
{
    /**
     * The warnings of the check. Each name is also the message key of its text.
     */
    enum WARNING
    {
        /** nothing to warn about */
        none,
        /** no column was chosen */
        noColumns,
        /** a chart was started without a value to show */
        noChartSums,
        /** a crosstab was started without a value to show */
        noCrosstabSums
    }
}
