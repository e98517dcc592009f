package com.inet.adhoc.client.csv;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parses times of hours and minutes, with or without seconds, as found by the {@link FieldAnalyzer}.
 */
class TimeParser implements ValueParser<Date> {

    private final SimpleDateFormat format;

    /**
     * Creates a parser for the time values of the column.
     *
     * @param analyzer the analyzer of the column, the count of colons gives the pattern
     */
    TimeParser(FieldAnalyzer analyzer) {
        format = new SimpleDateFormat(analyzer.getMaxSeparatorCount() == 1 ? "H:mm" : "H:mm:ss");
        format.setLenient(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date parse(String cell) throws Exception {
        return cell.isEmpty() ? null : DateParser.parse(format, cell);
    }

}
