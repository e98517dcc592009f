/*
 * Decides, for rows of string cells read from a CSV file, whether the first row is a header and
 * which value type each column holds, converting the cells in place. detect drives the work:
 * checkHeader treats the first row as names when each cell is non-empty and none is accepted by a
 * parser or looks like an IP address, then each column is fed through a FieldAnalyzer and
 * classifyColumn tries parsers in a fixed order. The first parser that accepts every cell replaces
 * the column's strings with its parsed values. The values list is scratch space shared by
 * tryParser and applyType, and rowCount limits the rows they touch.
 */
package com.inet.adhoc.client.csv;

import com.inet.adhoc.base.model.FieldVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Column type detector.
 * 
 *
 */
class ColumnTypeDetector {

    /**
     * Collected values for the current analyzed column.
     */
    private ArrayList<Object> values;

    /**
     * List of rows.
     */
    private final List<Object[]> rows;

    /**
     * The column types of the analyzed columns, value types of {@link FieldVO}.
     */
    private final int[] typeCodes;

    /**
     * True if the first row contains the column names.
     */
    private boolean hasHeader;

    /**
     * Number of rows.
     */
    private int rowCount;

    /**
     * The user's locale.
     */
    private final Locale locale;

    /**
     * Names of the columns.
     */
    private final String[] names;

    /**
     * rows is the caller's list and is modified in place; all arrays are sized by columnCount, and
     * each row is indexed up to columnCount - 1.
     */
    public ColumnTypeDetector( List<Object[]> rows, int columnCount, Locale locale ) {
        this.rows = rows;
        typeCodes = new int[columnCount];
        this.locale = locale;
        this.names = new String[columnCount];
    }

    /**
     * rowCount is set to 1 temporarily so classifyColumn and its parsers look only at the first
     * row; the finally block restores it on every return path.
     */
    private boolean checkHeader() {
        if (rowCount > 0) {
            int oldRowCount = rowCount;
            try {
                rowCount = 1;
                for (int iCol = 0; iCol < typeCodes.length; ++iCol) {
                    String v = getCell( 0, iCol );
                    // An empty cell in the first row rules out a header.
                    if (v == null || v.length() == 0) {
                        return false;
                    }
                    FieldAnalyzer analyzer = new FieldAnalyzer( locale );
                    analyzer.analyze( v );
                    if (analyzer.isText()) {
                        continue;
                    }
                    classifyColumn( iCol, analyzer );
                    // A non-empty values list means a parser accepted the cell, and applyType has
                    // then replaced it with the parsed object, so the original string is put back
                    // before reporting no header; an IP-like cell also counts as data.
                    if (values.size() > 0 || analyzer.isIpAddress()) {
                        rows.get( 0 )[iCol] = v;
                        return false;
                    }
                }
                return true;
            } finally {
                rowCount = oldRowCount;
            }
        }
        return false;
    }

    @SuppressWarnings("boxing")
    void detect() {
        rowCount = rows.size();
        values = new ArrayList<>( rowCount );
        // checkHeader relies on rowCount and values being set first.
        hasHeader = checkHeader();
        Object[] headerRow;
        if (hasHeader) {
            // The header row leaves the list and rowCount shrinks by one, so the analyses below
            // see only data rows.
            headerRow = rows.remove( 0 );
            --rowCount;
            System.arraycopy( headerRow, 0, names, 0, names.length );
        } else {
            headerRow = null;
        }

        boolean allText = true;
        FieldAnalyzer[] analyzers = new FieldAnalyzer[typeCodes.length];
        for (int i = 0; i < typeCodes.length; i++) {
            FieldAnalyzer analyzer = analyzeColumn( i );
            analyzers[i] = analyzer;
            classifyColumn( i, analyzer );
            // allText stays true only if every column ended as a plain string column that is not
            // IP-like.
            if (typeCodes[i] != FieldVO.STRING || analyzer.isIpAddress()) {
                allText = false;
            }
        }
        values = null;
        // With all columns text the header is rechecked: if a name's length lies within its
        // column's minimum and maximum length and the name occurs, ignoring case, among that
        // column's data, the header row is put back at the front and treated as data; e.g. a
        // header cell "red" over a column holding red and blue sends the row back.
        if (hasHeader && allText) {
            columns: for (int iCol = 0; iCol < names.length; ++iCol) {
                String name = names[iCol];
                FieldAnalyzer analyzer = analyzers[iCol];
                if (analyzer.getMinLength() <= name.length() && analyzer.getMaxLength() >= name.length()) {
                    for (int iRow = 0; iRow < rows.size(); ++iRow) {
                        // The cast holds because no column was converted when allText is true.
                        if (name.equalsIgnoreCase( (String)rows.get( iRow )[iCol] )) {
                            rows.add( 0, headerRow );
                            hasHeader = false;
                            break columns;
                        }
                    }
                }
            }
        }

        if (!hasHeader) {
            assignNames( analyzers );
        }
    }

    int[] getTypeCodes() {
        return typeCodes;
    }

    String[] getNames() {
        return names;
    }

    /**
     * Analyzes the characters in a column.
     */
    private FieldAnalyzer analyzeColumn( int iCol ) {
        // One analyzer accumulates over all rows of the column; scanning stops as soon as only
        // text remains possible, since later cells cannot change that.
        FieldAnalyzer analyzer = new FieldAnalyzer( locale );
        for (int iRow = 0; iRow < rowCount; ++iRow) {
            analyzer.analyze( getCell( iRow, iCol ) );
            if (analyzer.isText()) {
                break;
            }
        }
        return analyzer;
    }

    /**
     * Determines the type of a column depending on the already calculated
     * analyses.
     */
    private void classifyColumn( int iCol, FieldAnalyzer analyzer ) {
        // IP-like columns stay strings ahead of every parser; a maxLength of 0 means every cell
        // was empty, which also leaves the column STRING.
        if (rows.size() > 0 && analyzer.isIpAddress()) {
            typeCodes[iCol] = FieldVO.STRING;
            return;
        }
        if (rows.size() > 0 && analyzer.getMaxLength() > 0) {
            // Parsers are tried in the order date or datetime, number, boolean, time, each only if
            // the analyzer still allows that type, and the first to accept every cell decides; a
            // date parser that also found a time part gives DATETIME instead of DATE.
            if (analyzer.isDate()) {
                DatetimeParser dateParser = new DatetimeParser( analyzer );
                if (tryParser( iCol, dateParser, dateParser.hasTime() ? FieldVO.DATETIME : FieldVO.DATE )) {
                    return;
                }
            }
            if (analyzer.isNumeric() && tryParser( iCol, new NumberParser( analyzer ), FieldVO.NUMBER )) {
                return;
            }
            if (analyzer.isBooleanLike() && tryParser( iCol, new BooleanParser(), FieldVO.BOOLEAN )) {
                return;
            }
            if (analyzer.isTime() && tryParser( iCol, new TimeParser( analyzer ), FieldVO.TIME )) {
                return;
            }
        }
        typeCodes[iCol] = FieldVO.STRING;
    }

    /**
     * Returns an empty string if the value is null.
     * 
     * @param row the row number (0-based)
     * @param index the column (0-based)
     * @return the value
     */
    private String getCell( int row, int index ) {
        // The cast to String is only valid before applyType has converted this column.
        String cell = (String)rows.get( row )[index];
        return cell == null ? "" : cell;
    }

    /**
     * Creates a typed column from the values collected.
     */
    private void applyType( int index, int typeCode ) {
        // Copies the parsed values over the first rowCount rows; values must hold one entry per
        // such row, as tryParser leaves it.
        for (int iRow = 0; iRow < rowCount; ++iRow) {
            rows.get( iRow )[index] = values.get( iRow );
        }
        typeCodes[index] = typeCode;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private boolean tryParser( int iCol, ValueParser<?> parser, int code ) {
        // Any exception on any cell rejects the whole column and leaves its strings untouched,
        // because cells are only written by applyType after all have parsed.
        values.clear();
        for (int iRow = 0; iRow < rowCount; ++iRow) {
            String cell = getCell( iRow, iCol );
            try {
                values.add( parser.parse( cell ) );
            } catch (Exception e) {
                return false;
            }
        }
        applyType( iCol, code );
        return true;
    }

    /**
     * Numbers names per kind in column order: the first column of a kind gets the bare name, later
     * ones get the running count appended; e.g. types STRING, NUMBER, STRING and an IP-like STRING
     * become String, Number, String2 and IP.
     */
    private void assignNames( FieldAnalyzer[] analyzers ) {
        int iText = 0;
        int iIP = 0;
        int iNumeric = 0;
        int iDate = 0;
        int iDatetime = 0;
        int iTime = 0;
        int iBoolean = 0;
        for (int i = 0; i < typeCodes.length; i++) {
            int count;
            String baseName;
            switch (typeCodes[i]) {
                case FieldVO.STRING:
                    if (analyzers[i].isIpAddress()) {
                        baseName = "IP";
                        count = ++iIP;
                    } else {
                        baseName = "String";
                        count = ++iText;
                    }
                    break;
                case FieldVO.NUMBER:
                    baseName = "Number";
                    count = ++iNumeric;
                    break;
                case FieldVO.DATE:
                    baseName = "Date";
                    count = ++iDate;
                    break;
                case FieldVO.TIME:
                    baseName = "Time";
                    count = ++iTime;
                    break;
                case FieldVO.BOOLEAN:
                    baseName = "Boolean";
                    count = ++iBoolean;
                    break;
                case FieldVO.DATETIME:
                    baseName = "Datetime";
                    count = ++iDatetime;
                    break;
                // A type code that classifyColumn cannot produce ends here with an exception.
                default:
                    throw new IllegalStateException();
            }
            names[i] = count <= 1 ? baseName : baseName + count;
        }
    }

}
