package com.inet.adhoc.base.xml;

import org.w3c.dom.Element;

/**
 * Represents a list of attributes in the AdHoc XML file.
 */
public enum AdHocXmlAttribute {
    datasetState,
    chartType,

    row,
    column,
    driver,

    reportTitle,
    showRecordNumber,
    showPageNumber,
    showExecutionTime,
    showExecutionDate,
    comment,


    author,
    tablesourceName,
    operator,
    expression,
    format,
    sortOrder,
    groupingByTime,
    intervalType,
    width, height,
    hgap,
    vgap,
    unitType,
    isRightDown,
    marginTop, marginBottom, marginRight, marginLeft,
    value,
    id,
    url,
    order,
    nth,
    operation,
    type, type2,
    name,
    displayname,
    horizontal,
    path,
    description,
    fieldType,
    alias,
    pageWidth,
    gapLeft,
    gapRight,
    minWidth,
    active,
    remoteDesigner, isOracle, isInit,
    isJDBC,
    user;

    /**
     * Sets an attribute to an element.
     *
     * @param element   the element
     * @param attrName  the name of the attribute
     * @param attrValue value of the attribute
     */
    public static void setAttribute(Element element, AdHocXmlAttribute attrName, String attrValue) {
        element.setAttribute(attrName.name(), attrValue);
    }

    /**
     * Gets an attribute from an element.
     *
     * @param element   the element
     * @param attrName  the name of the attribute
     * @return the attribute
     */
    public static String getAttribute(Element element, AdHocXmlAttribute attrName) {
        return element.getAttribute(attrName.name());
    }
}
