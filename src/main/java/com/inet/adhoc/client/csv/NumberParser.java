package com.inet.adhoc.client.csv;

import java.math.BigDecimal;

/**
 * Parses numbers with the decimal and grouping separators that the {@link FieldAnalyzer} found in the column.
 */
class NumberParser implements ValueParser<BigDecimal> {

    private char grouping;

    private char decimal;

    /**
     * Creates a parser for the number format found by the analyzer.
     *
     * @param analyzer the analyzer of the column
     */
    NumberParser(FieldAnalyzer analyzer) {
        switch (analyzer.getNumberState()) {
            case 1: // one dot: 1.5
                decimal = '.';
                break;
            case 2: // dots only: 1.000.000
                grouping = '.';
                break;
            case 3: // one comma: 1,5
                decimal = ',';
                break;
            case 4: // commas only: 1,000,000
                grouping = ',';
                break;
            case 5: // 1.000,5
                grouping = '.';
                decimal = ',';
                break;
            case 6: // 1,000.5
                grouping = ',';
                decimal = '.';
                break;
            default: // integers
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BigDecimal parse(String cell) {
        if (cell.isEmpty()) {
            return null;
        }
        StringBuilder number = new StringBuilder(cell.length());
        for (int i = 0; i < cell.length(); i++) {
            char ch = cell.charAt(i);
            if (ch == decimal) {
                number.append('.');
            } else if (ch != grouping) {
                number.append(ch);
            }
        }
        return new BigDecimal(number.toString());
    }

}
