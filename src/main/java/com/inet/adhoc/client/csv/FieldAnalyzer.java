/*
 * Accumulates, over a series of cell strings from one column, which value types those strings
 * could still belong to. Each analyze call scans the characters of one value, clearing type flags
 * that the characters rule out and counting separators, then finishScan folds the value into
 * column-wide statistics: minimum and maximum length, maximum separator count and a merged
 * number-format state. The boolean, numeric, time, date and IP flags start true and are only ever
 * cleared, so after several calls a flag is true only if every analyzed value allowed it.
 * ColumnTypeDetector reads these flags to choose which parsers to try.
 */
package com.inet.adhoc.client.csv;

import java.util.Locale;

/**
 * Field analyzer.
 *
 */
public class FieldAnalyzer {

    private boolean booleanLike = true;

    private boolean numeric = true;

    private boolean time = true;

    private boolean date = true;

    private boolean ipAddress = true;

    /**
     * Count of space, slash, colon, dash, comma and dot characters in the current value; reset per
     * value.
     */
    private int separatorCount;

    private int length;

    /**
     * Number format of the current value: 0 no separator, 1 one dot, 2 several dots, 3 one comma,
     * 4 several commas, 5 dots followed by a comma, 6 commas followed by a dot.
     */
    private int scanState;

    /**
     * Smallest length among non-empty values; 0 until the first non-empty value.
     */
    private int minLength;

    private int maxLength;
    /**
     * Largest separator count seen so far, used to require a constant count for date and time
     * values.
     */
    private int maxSeparatorCount;
    /**
     * Number format merged over all values, using the same codes as scanState.
     */
    private int numberState;

    private final Locale locale;

    private DateParser dateParser;

    public FieldAnalyzer(Locale locale) {
        this.locale = locale;
    }

    @SuppressWarnings({"boxing", "synthetic-access"})
	public void analyze(String v) {
        // Null values change nothing; an empty string reaches finishScan but leaves every flag and
        // statistic as it was.
        if (v == null) {
            return;
        }
        resetCounters();
        length = v.length();
        for (int i = 0; i < length; ++i) {
            scanChar(v.charAt(i), i);
        }
        finishScan();

        // The DateParser is created on first use with four fixed English patterns and reused for
        // later values; date stays true only while it reports at least one match.
        if (date && length > 0) {
            if (dateParser == null) {
                dateParser = new DateParser(Locale.ENGLISH, Locale.getDefault(), locale);
                dateParser.addPattern("yyyy-MM-dd", Locale.ENGLISH);
                dateParser.addPattern("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
                dateParser.addPattern("dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH);
                dateParser.addPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            }
            dateParser.check(v);
            date = dateParser.getMatchCount() > 0;
        }
    }

    /**
     * Resets the analyzer to start analyzing a new cell value.
     */
    private void resetCounters() {
        separatorCount = 0;
        scanState = 0;
    }

    /**
     * Scans a single character. The type of the value will be narrowed while
     * scanning.
     * 
     * @param ch the character of the current value
     * @param index the index of the character in the value starting with 0
     */
    private void scanChar(char ch, int index) {
        // Spaces and slashes leave only date possible; a colon still allows time and date; a dash
        // allows date, and number only as the first character. Each of these, like comma and dot,
        // counts as a separator.
        switch (ch) {
            case ' ':
            case '/':
                ipAddress = false;
                numeric = false;
                time = false;
                booleanLike = false;
                ++separatorCount;
                break;
            case ':':
                ipAddress = false;
                numeric = false;
                booleanLike = false;
                ++separatorCount;
                break;
            case '-':
                ipAddress = false;
                booleanLike = false;
                time = false;
                ++separatorCount;
                if (index > 0) {
                    numeric = false;
                }
                break;
            case ',':
                // Example: "1,234.5" moves scanState from 0 to 3 at the comma and from 3 to 6 at
                // the dot; any further comma or dot in state 5 or 6 rules out a number.
                if (numeric) {
                    switch (scanState) {
                        case 0:
                            scanState = 3;
                            break;
                        case 1:
                        case 2:
                            scanState = 5;
                            break;
                        case 3:
                            scanState = 4;
                            break;
                        case 5:
                        case 6:
                            numeric = false;
                            break;
                        default:
                            break;
                    }
                }
                ipAddress = false;
                booleanLike = false;
                time = false;
                ++separatorCount;
                break;
            case '.':
                if (numeric) {
                    switch (scanState) {
                        case 0:
                            scanState = 1;
                            break;
                        case 1:
                            scanState = 2;
                            break;
                        case 3:
                        case 4:
                            scanState = 6;
                            break;
                        case 5:
                        case 6:
                            numeric = false;
                            break;
                        default:
                            break;
                    }
                }
                // A dot keeps IP and date possible.
                booleanLike = false;
                time = false;
                ++separatorCount;
                break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                // Digits rule out only the boolean type.
                booleanLike = false;
                break;
            default:
                // Any other character, such as a letter, leaves only boolean and date possible.
                ipAddress = false;
                numeric = false;
                time = false;
                break;
        }
    }

    /**
     * Creates analysis results from counters. These results determine the type of
     * the column.
     */
    private void finishScan() {
        if (length > 0) {
            // Date and time need at least one separator and, once a non-empty value has been seen,
            // the same count as the largest before; e.g. 12:30 after 12:30:15 clears both.
            // maxSeparatorCount is raised only below, so the first value sets the reference.
            if ((separatorCount != maxSeparatorCount && maxLength > 0) || separatorCount == 0) {
                time = false;
                date = false;
            }
            minLength = minLength > 0 ? Math.min(minLength, length) : length;
        }
        // A boolean candidate must be 4 or 5 characters long; an empty value keeps it.
        if (booleanLike) {
            switch (length) {
                case 0:
                case 4:
                case 5:
                    break;
                default:
                    booleanLike = false;
            }
        }
        if (ipAddress) {
            // An IP candidate needs exactly three separators, which for it can only be dots, e.g.
            // 10.0.0.1.
            if (length > 0 && separatorCount != 3) {
                ipAddress = false;
            }
        }

        maxLength = Math.max(maxLength, length);
        maxSeparatorCount = Math.max(maxSeparatorCount, separatorCount);
        // Merges this value's format into numberState, clearing numeric on a conflict; e.g. "1.5"
        // then "1,234.5" gives states 1 and 6 and merges to 6, while "1.234.567" then "1,234,567"
        // gives 2 and 4 and rules out a number.
        if (numeric) {
            if (numberState != scanState) {
                switch (numberState) {
                    case 0:
                        numberState = scanState;
                        break;
                    case 1:
                        switch (scanState) {
                            case 2:
                                numberState = 2;
                                break;
                            case 3:
                            case 4:
                            case 6:
                                numberState = 6;
                                break;
                            case 5:
                                numberState = 5;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (scanState) {
                            case 3:
                            case 5:
                                numberState = 5;
                                break;
                            case 4:
                            case 6:
                                numeric = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (scanState) {
                            case 1:
                            case 6:
                                numberState = 6;
                                break;
                            case 2:
                            case 5:
                                numberState = 5;
                                break;
                            case 4:
                                numberState = 4;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (scanState) {
                            case 1:
                            case 6:
                                numberState = 6;
                                break;
                            case 2:
                            case 5:
                                numeric = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (scanState) {
                            case 4:
                            case 6:
                                numeric = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        switch (scanState) {
                            case 2:
                            case 5:
                                numeric = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Determines if no other type than a String is possible for the analyzed
     * values.
     * 
     * @return true if none of the other types fits
     */
    boolean isText() {
        // True once all five flags are cleared; analyzeColumn then stops feeding further cells.
        return !(booleanLike | numeric | time | date | ipAddress);
    }

    /**
     * @return true if the values consist of digits with exactly three dots
     */
    public boolean isIpAddress() {
        return ipAddress;
    }

    /**
     * @return the numeric
     */
    public boolean isNumeric() {
        return numeric;
    }

    /**
     * @return the booleanLike
     */
    public boolean isBooleanLike() {
        return booleanLike;
    }

    /**
     * @return true if the values consist of digits and colons only
     */
    public boolean isTime() {
        return time;
    }

    /**
     * @return true if the value has separators and is a date
     */
    public boolean isDate() {
        return date;
    }

    public DateParser getDateParser() {
        return dateParser;
    }

    int getNumberState() {
        return numberState;
    }

    int getMinLength() {
        return minLength;
    }

    /**
     * @return the maxLength
     */
    public int getMaxLength() {
        return maxLength;
    }

    int getMaxSeparatorCount() {
        return maxSeparatorCount;
    }


}
