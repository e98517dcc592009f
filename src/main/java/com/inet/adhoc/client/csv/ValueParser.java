package com.inet.adhoc.client.csv;

/**
 * Converts the text of a CSV cell into a value of one column type.
 *
 * @param <T> the type of the parsed values
 */
interface ValueParser<T> {

    /**
     * Parses the text of a cell.
     *
     * @param cell the text of the cell, an empty string for an empty cell
     * @return the value, null for an empty cell
     * @throws Exception if the text is not a value of this type
     */
    T parse(String cell) throws Exception;

}
