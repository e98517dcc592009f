/*
 * Turns a CSV cell into a Boolean: an empty cell gives null, "true" or "false" in any letter case
 * give the matching constant, and other text throws.
 */
package com.inet.adhoc.client.csv;

/**
 * Parses the boolean values "true" and "false" (case insensitive).
 */
class BooleanParser implements ValueParser<Boolean> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean parse(String cell) {
        if (cell.isEmpty()) {
            return null;
        }
        if (cell.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (cell.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException(cell);
    }

}
