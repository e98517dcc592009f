/*
 * Turns raw CSV bytes into typed rows plus column names and types. The constructor either detects
 * the separator and column count from the opening lines or takes the separator as given and counts
 * columns on the first line; either way parseRows then reads the records and hands them to
 * ColumnTypeDetector, which may drop a header row and convert cells. Each step opens a new reader
 * over the same bytes, so the data is decoded from the start every time. createProps packs the
 * results into a CSVPropsVO.
 */
package com.inet.adhoc.client.csv;

import com.inet.adhoc.base.model.CSVPropsVO;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

/**
 * Parser that finds out the delimiter and column types in a CSV file. It imports
 * the parsed values from the csv-file and detects the corresponding data types.
 * 
 *
 */
public class CsvParser {

    private final byte[] data;

    private final Locale locale;

    private String encoding;

    private char separator;

    private int columnCount;

    private List<Object[]> rows;

    private int[] columnTypes;

    private String[] columnNames;

    public CsvParser( byte[] data, Locale locale, String encoding ) {
        this.data = data;
        this.locale = locale;
        this.encoding = encoding;
        detectHeader();
        parseRows();
    }

    public CsvParser( byte[] data, Locale locale, String encoding, char separator ) {
        this.data = data;
        this.locale = locale;
        this.encoding = encoding;
        this.separator = separator;

        try {
            BufferedReader reader = openReader();
            String line = reader.readLine();

            LineSeparatorCounter counter = new LineSeparatorCounter( line );
            // The column count is one more than the separator occurrences on the first line, e.g.
            // "a;b;c" with ';' gives 3.
            columnCount = counter.count( separator ) + 1;
        } catch (IOException e) {
            // A read failure falls back to a single column.
            columnCount = 1;
            e.printStackTrace();
        }
        parseRows();
    }

    public static CSVPropsVO createProps( String name, byte[] data, String encoding, char separator ) {
        CSVPropsVO props = new CSVPropsVO();

        CsvParser parser;
        // A zero separator asks for automatic detection.
        if (separator == (char)0) {
            parser = new CsvParser( data, Locale.getDefault(), encoding );
        } else {
            parser = new CsvParser( data, Locale.getDefault(), encoding, separator );
        }
        props.setColumns( parser.getColumnNames(), parser.getColumnTypes(), (String[][])null, null );
        props.setName( name );
        props.setCsvData( data );
        props.setSeparator( parser.getSeparator() );
        // encoding may have been replaced in openReader by the platform default, so the charset
        // actually used is stored.
        props.setEncoding( parser.encoding );
        return props;
    }

    public char getSeparator() {
        return separator;
    }

    public int[] getColumnTypes() {
        return columnTypes;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    private BufferedReader openReader() {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( data );
        InputStreamReader isr;
        try {
            isr = new InputStreamReader( byteArrayInputStream, encoding );
        } catch (UnsupportedEncodingException e) {
            // use default and save the used encoding
            isr = new InputStreamReader( byteArrayInputStream );
            // Records the charset actually used, so createProps reports the same one that decoded
            // the data.
            encoding = isr.getEncoding();
        }
        return new BufferedReader( isr );
    }

    /**
     * Detects the separator and the column count from the first lines.
     */
    private void detectHeader() {
        BufferedReader reader = openReader();
        try {
            String line1 = reader.readLine();
            LineSeparatorCounter counter1 = new LineSeparatorCounter( line1 );
            LineSeparatorCounter counter2 = counter1;
            char bestSeparator = 0;
            int bestSeparatorCount = 0;
            for (;;) {
                int bestCount = 0;
                for (Separator test : Separator.values()) {
                    char testChar = test.getSymbol();
                    int count1 = counter1.count( testChar );
                    if (count1 == 0) {
                        counter1.remove(testChar);
                    } else {
                        int count2 = counter2.count( testChar );
                        if (count1 != count2) {
                            counter1.remove(testChar);
                        } else {
                            bestCount++;
                            // With several survivors the last one in Separator's order wins: a
                            // single line with one comma and one semicolon yields ';' and 2
                            // columns.
                            bestSeparator = test.getSymbol();
                            bestSeparatorCount = count1;
                        }
                    }
                }
                if (bestCount <= 1) {
                    break;
                }
                String line2 = reader.readLine();
                if (line2 == null) {
                    break;
                }
                counter2 = new LineSeparatorCounter(line2);
            }
            if (bestSeparator != 0) {
                separator = bestSeparator;
                columnCount = bestSeparatorCount+1;
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Fallback when no candidate survived or reading failed: tab with one column.
        separator = '\t';
        columnCount = 1;
    }

    private void parseRows() {
        CsvRecordReader csvReader = new CsvRecordReader( openReader(), separator, columnCount );
        rows = csvReader.readRecords();

        // The detector edits rows in place, so afterwards the list holds typed cells and no header
        // row.
        ColumnTypeDetector td = new ColumnTypeDetector( rows, columnCount, locale );
        td.detect();
        columnTypes = td.getTypeCodes();
        columnNames = td.getNames();
    }

}
