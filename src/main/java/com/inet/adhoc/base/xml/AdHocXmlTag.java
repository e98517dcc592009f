/*
 * Lists the XML element names; Page and ChartVO create and match elements by a constant's exact
 * name(), so renaming or recasing a constant changes the XML they write and read.
 */
package com.inet.adhoc.base.xml;

/**
 * Represents the list of element names (tags) in the AdHoc XML.
 */
public enum AdHocXmlTag {
    Request, Response, Command, Page, PageData, UserChoices, Properties, Entry, Key,
    EnabledPageType, AvailablePageType,

    StringValue, BooleanValue, IntegerValue, LongValue, ByteArrayValue, PropertiesValue,

    VOList, ValueObject,
    Number, Operation, String,
    Datasource, Database, TableSource, Parameter, RefreshResult,
    DataView, Field, JoinList, Join, Link,
    Column, Sort, FormattedField, Layout,
    Filter, Expression, ExpressionValue,
    Group, Sum, SumsPageData,
    Chart, Category, Series,
    CrossTab, Columns, Rows, Sums, SuppressIfEmpty, SuppressTotals, TotalsInHeader,
    MailingLabel, Document,
    ReportTypeMap, ReportType,
    /**
     * These lowercase constants give lowercase element names, since name() returns the constant
     * unchanged.
     */
    csvData, reportData;
}
