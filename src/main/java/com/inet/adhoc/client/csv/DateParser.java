package com.inet.adhoc.client.csv;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Finds the date formats that fit all values of a column. It starts with the date and date time formats of the given
 * locales and the added patterns; every checked value drops the formats that can't parse it.
 */
public class DateParser {

    private final List<SimpleDateFormat> formats = new ArrayList<>();

    /**
     * Creates a parser with the date and date time formats of the locales, in this order.
     *
     * @param locales the locales whose formats are tried
     */
    public DateParser(Locale... locales) {
        int[] styles = { DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG };
        for (Locale locale : new LinkedHashSet<>(Arrays.asList(locales))) {
            for (int style : styles) {
                add(DateFormat.getDateInstance(style, locale));
                add(DateFormat.getDateTimeInstance(style, DateFormat.SHORT, locale));
                add(DateFormat.getDateTimeInstance(style, DateFormat.MEDIUM, locale));
            }
        }
    }

    private void add(DateFormat format) {
        if (format instanceof SimpleDateFormat) {
            format.setLenient(false);
            formats.add((SimpleDateFormat)format);
        }
    }

    /**
     * Adds a pattern to the candidate formats.
     *
     * @param pattern a {@link SimpleDateFormat} pattern
     * @param locale the locale of the pattern
     */
    public void addPattern(String pattern, Locale locale) {
        add(new SimpleDateFormat(pattern, locale));
    }

    /**
     * Drops the formats that can't parse the value.
     *
     * @param value a cell value
     */
    public void check(String value) {
        Iterator<SimpleDateFormat> iterator = formats.iterator();
        while (iterator.hasNext()) {
            try {
                parse(iterator.next(), value);
            } catch (ParseException e) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns the number of formats that parsed all checked values.
     *
     * @return the count of matching formats
     */
    public int getMatchCount() {
        return formats.size();
    }

    /**
     * Returns the first format that parsed all checked values.
     *
     * @return the format, null if none matches
     */
    SimpleDateFormat getFormat() {
        return formats.isEmpty() ? null : formats.get(0);
    }

    /**
     * Parses the whole value with the format.
     *
     * @param format the format
     * @param value the text
     * @return the date
     * @throws ParseException if the format doesn't parse the whole text
     */
    static Date parse(DateFormat format, String value) throws ParseException {
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(value, pos);
        if (date == null || pos.getIndex() != value.length()) {
            throw new ParseException(value, pos.getErrorIndex());
        }
        return date;
    }

}
