/*
 * Parses CSV text one record at a time in two steps. readRawRecord pulls characters until an
 * unquoted line break, and splitFields cuts that text at the separator into a fixed-size array of
 * cells. readRecords repeats both steps until the stream ends. The only state kept between records
 * is whether the last one ended on a carriage return, so that a following line feed is dropped
 * instead of ending an empty record.
 */
package com.inet.adhoc.client.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A reader for csv records.
 * 
 *
 */
class CsvRecordReader {

    private final BufferedReader reader;

    private final char separator;

    private final int columnCount;

    /**
     * Set after an unquoted CR ends a record, so that a LF right after it (CRLF) is skipped; any
     * other character clears it.
     */
    private boolean pendingCarriageReturn;

    CsvRecordReader( BufferedReader reader, char separator, int columnCount ) {
        this.reader = reader;
        this.separator = separator;
        this.columnCount = columnCount;
    }

    /**
     * Reads all records from the stream.
     * 
     * @return the records of the CSV file, split into fields
     */
    List<Object[]> readRecords() {
        ArrayList<Object[]> rows = new ArrayList<>();
        try {
            for (;;) {
                StringBuilder row = readRawRecord();
                if (row == null) {
                    break;
                }
                rows.add( splitFields( row ) );
            }
        } catch (IOException e) {
            // On a read error the trace is printed and the records read so far are still returned.
            e.printStackTrace();
        }
        return rows;
    }

    private StringBuilder readRawRecord() throws IOException {
        StringBuilder row = new StringBuilder();
        // Quotes are tracked here only to keep line breaks inside them; the quote characters stay
        // in the text for splitFields.
        char currentQuote = 0;
        for (;;) {
            int b = reader.read();
            if (b < 0) {
                // At end of stream this returns null only if nothing was read; an empty line
                // earlier returns an empty builder, which becomes a record with one empty cell.
                return row.length() == 0 ? null : row;
            }
            char ch = (char)b;
            switch (ch) {
                case '"':
                case '\'':
                    if (currentQuote == 0) {
                        currentQuote = ch;
                    } else if (currentQuote == ch) {
                        currentQuote = 0;
                    }
                    row.append( ch );
                    break;
                case '\n':
                    // A LF that does not follow a CR falls through to the CR case and ends the
                    // record the same way.
                    if (pendingCarriageReturn) {
                        pendingCarriageReturn = false;
                        continue;
                    }
                case '\r':
                    if (currentQuote == 0) {
                        if (ch == '\r') {
                            pendingCarriageReturn = true;
                        }
                        return row;
                    }
                    row.append(ch);
                    break;
                default:
                    row.append(ch);
            }
            pendingCarriageReturn = false;
        }
    }

    private Object[] splitFields( StringBuilder record ) {
        char currentQuote = 0; // Closing quote character of the current cell, 0 if none
        boolean quotedCell = false; // Is the current cell value quoted?
        int cellIndex = 0; // 0-based index of the current cell
        // Cells never reached stay null: with columnCount 3 and separator ';', the text a;b yields
        // {"a", "b", null}.
        Object[] cellValues = new Object[columnCount];
        StringBuilder buf = new StringBuilder();
        int len = record.length();
        for (int ix = 0; ix < len; ++ix) {
            char ch = record.charAt( ix );
            if (currentQuote != 0) {
                if (currentQuote == ch) {
                    // A doubled closing quote is a literal, so with ' quoting, 'it''s' gives it's.
                    if (ix + 1 < record.length() && record.charAt( ix + 1 ) == ch) {
                        buf.append( ch );
                        ++ix;
                    } else {
                        currentQuote = 0;
                    }
                } else {
                    buf.append( ch );
                }
                continue;
            }
            switch (ch) {
                case '"':
                case '\'':
                    currentQuote = ch;
                    quotedCell = true;
                    break;
                // Square brackets also quote a cell, closed by ]; a doubled ] inside gives one ].
                case '[':
                    currentQuote = ']';
                    quotedCell = true;
                    break;
                default:
                    if (ch == separator) {
                        String cellValue = buf.toString();
                        buf.setLength( 0 );
                        // Quoted cells keep all whitespace, including any outside the quotes,
                        // since those characters go into the same buffer.
                        if (!quotedCell) {
                            cellValue = cellValue.trim();
                        }
                        quotedCell = false;
                        cellValues[cellIndex++] = cellValue;
                        // Once the array is full, the rest of the record is dropped, so separators
                        // beyond columnCount are ignored.
                        if (cellIndex == cellValues.length) {
                            return cellValues;
                        }
                    } else {
                        buf.append( ch );
                    }
            }
        }
        String cellValue = buf.toString();
        if (!quotedCell) {
            cellValue = cellValue.trim();
        }
        cellValues[cellIndex++] = cellValue;
        return cellValues;
    }

}
