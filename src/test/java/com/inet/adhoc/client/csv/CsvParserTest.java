package com.inet.adhoc.client.csv;

import static org.junit.Assert.assertEquals;

import com.inet.adhoc.base.model.CSVPropsVO;
import com.inet.adhoc.base.model.ColumnDescription;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The CSV import of the data view page: separator, column names and column types of an uploaded file.
 */
public class CsvParserTest
{
    /**
     * The second header name and the first value hold the separator inside quotes; both must stay
     * one column.
     */
    private static final byte[] CSV = ( "Name,\"Amount, EUR\",Date,Active\n"
                    + "\"Smith, John\",12.5,2020-01-05,true\n"
                    + "Doe,-3,2021-12-31,false\n" ).getBytes( StandardCharsets.UTF_8 );

    private static String describe( CSVPropsVO props )
    {
        StringBuilder result = new StringBuilder().append( props.getSeparator() );
        for( ColumnDescription cd : props.getColumns() )
        {
            result.append( '|' ).append( cd.getName() ).append( ':' ).append( cd.getType() );
        }
        return result.toString();
    }

    /**
     * The separator is detected; a quoted separator in the header does not split the column.
     */
    @Test
    public void detectsSeparatorNamesAndTypes()
    {
        // (char)0 leaves the separator to the parser to detect.
        CSVPropsVO props = CsvParser.createProps( "orders.csv", CSV, "UTF-8", (char)0 );
        // The separator, then "|name:type" for each column. Four columns show that the quoted
        // comma did not split the header.
        assertEquals( ",|Name:11|Amount, EUR:6|Date:9|Active:8", describe( props ) );
    }

    /**
     * With the separator chosen in the import dialog the column count comes from the first line without its quoted
     * separators.
     */
    @Test
    public void chosenSeparatorCountsColumnsOutsideQuotes()
    {
        CSVPropsVO props = CsvParser.createProps( "orders.csv", CSV, "UTF-8", ',' );
        assertEquals( ",|Name:11|Amount, EUR:6|Date:9|Active:8", describe( props ) );
    }
}
