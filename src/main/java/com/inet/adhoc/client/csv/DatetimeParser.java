package com.inet.adhoc.client.csv;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parses dates and date times with the first format of the column's {@link DateParser} that fits all values.
 */
class DatetimeParser implements ValueParser<Date> {

    private final SimpleDateFormat format;

    /**
     * Creates a parser for the date format found by the analyzer.
     *
     * @param analyzer the analyzer of the column
     */
    DatetimeParser(FieldAnalyzer analyzer) {
        format = analyzer.getDateParser().getFormat();
    }

    /**
     * Returns whether the format has time fields, that is the values are date times.
     *
     * @return true for a date time format
     */
    boolean hasTime() {
        // the pattern letters outside of quoted text
        String letters = format.toPattern().replaceAll("'[^']*'", "");
        return letters.matches(".*[HhKkms].*");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date parse(String cell) throws Exception {
        return cell.isEmpty() ? null : DateParser.parse(format, cell);
    }

}
