package com.inet.adhoc.server;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.CSVPropsVO;
import com.inet.adhoc.base.model.ColumnDescription;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.DatabaseEntryPath;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.ModelFactory;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.client.csv.CsvParser;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the datasources of the report server: one in-memory H2 database, built at start from
 * <code>sample.sql</code>. Everything offered to the client is read from its JDBC metadata: the datasource, the tables
 * and views with their fields, and the data views (the SQL views of schema PUBLIC and the tables uploaded as CSV into
 * schema CSV).
 */
public class SampleData
{
    private static final String PUBLIC = "PUBLIC";

    private static final String CSV = "CSV";

    private static final String URL = "jdbc:h2:mem:Sample;DATABASE_TO_UPPER=FALSE";

    private final Connection connection;

    /**
     * Creates the database and runs <code>sample.sql</code> from the class path.
     * @throws SQLException if the database can't be built
     */
    public SampleData() throws SQLException
    {
        connection = DriverManager.getConnection( URL );
        try( Statement statement = connection.createStatement() )
        {
            statement.execute( "RUNSCRIPT FROM 'classpath:/sample.sql'" );
            statement.execute( "CREATE SCHEMA " + CSV );
        }
    }

    /**
     * @return the connection to the database
     */
    Connection getConnection()
    {
        return connection;
    }

    /**
     * @return the one datasource: the database's catalog name and its JDBC driver
     * @throws SQLException if the metadata can't be read
     */
    DatasourceVO getDatasource() throws SQLException
    {
        return new DatasourceVO( connection.getCatalog(), DriverManager.getDriver( URL ).getClass().getName() );
    }

    /**
     * @return the tables and views of schema PUBLIC, without their fields: the client asks for those of a table it places
     * @throws SQLException if the metadata can't be read
     */
    DatabaseVO getDatabase() throws SQLException
    {
        DatabaseVO database = new DatabaseVO( connection.getCatalog() );
        List<TableSourceVO> tables = new ArrayList<>();
        try( ResultSet rs = connection.getMetaData().getTables( null, PUBLIC, null, new String[] { "BASE TABLE", "VIEW" } ) )
        {
            while( rs.next() )
            {
                int type = "VIEW".equals( rs.getString( "TABLE_TYPE" ) ) ? TableSourceVO.VIEW : TableSourceVO.TABLE;
                TableSourceVO table = new TableSourceVO( type, database.getDatasourceName(),
                                                         new DatabaseEntryPath( null, PUBLIC, rs.getString( "TABLE_NAME" ) ) );
                tables.add( table );
            }
        }
        database.setTableSourceList( tables );
        return database;
    }

    /**
     * Gives a table source its fields from the metadata.
     * @param table the table, its alias is kept
     * @param alias the alias of the table, the table source name of the fields
     * @return the table with alias and fields
     * @throws SQLException if the metadata can't be read
     */
    TableSourceVO withFields( TableSourceVO table, String alias ) throws SQLException
    {
        table.setFieldList( getFields( table.getSchema(), table.getName(), alias ) );
        table.setAlias( alias );
        return table;
    }

    /**
     * @param schema the schema
     * @param table the table or view
     * @param alias the table source name of the fields
     * @return the fields of the table with their value types
     * @throws SQLException if the metadata can't be read
     */
    List<FieldVO> getFields( String schema, String table, String alias ) throws SQLException
    {
        List<FieldVO> fields = new ArrayList<>();
        try( ResultSet rs = connection.getMetaData().getColumns( null, schema, table, null ) )
        {
            while( rs.next() )
            {
                FieldVO field = new FieldVO( rs.getString( "COLUMN_NAME" ), alias,
                                             valueType( rs.getInt( "DATA_TYPE" ), rs.getInt( "DECIMAL_DIGITS" ) ) );
                field.setAlias( field.getName() );
                fields.add( field );
            }
        }
        return fields;
    }

    /**
     * @return the data views: the views of schema PUBLIC and the uploaded tables, with their remarks as description
     * @throws SQLException if the metadata can't be read
     */
    List<DataViewVO> getDataViews() throws SQLException
    {
        List<DataViewVO> views = new ArrayList<>();
        DatabaseMetaData meta = connection.getMetaData();
        for( String[] kind : new String[][] { { PUBLIC, "VIEW" }, { CSV, "BASE TABLE" } } )
        {
            try( ResultSet rs = meta.getTables( null, kind[0], null, new String[] { kind[1] } ) )
            {
                while( rs.next() )
                {
                    views.add( dataView( kind[0], rs.getString( "TABLE_NAME" ), rs.getString( "REMARKS" ) ) );
                }
            }
        }
        return views;
    }

    /**
     * @param name the name of a data view
     * @return the data view, or null
     * @throws SQLException if the metadata can't be read
     */
    DataViewVO getDataView( String name ) throws SQLException
    {
        for( DataViewVO view : getDataViews() )
        {
            if( view.getName().equals( name ) )
            {
                return view;
            }
        }
        return null;
    }

    /**
     * Builds a data view with its display name, which the DataViewVO gets only from XML.
     */
    private DataViewVO dataView( String schema, String name, String remarks ) throws SQLException
    {
        Document doc = AHBaseUtils.createBlankDocument();
        Element view = doc.createElement( AdHocXmlTag.DataView.name() );
        view.setAttribute( AdHocXmlAttribute.name.name(), name );
        view.setAttribute( AdHocXmlAttribute.displayname.name(), name );
        view.appendChild( doc.createCDATASection( remarks == null || remarks.isEmpty() ? schema + '.' + name : remarks ) );
        for( FieldVO field : getFields( schema, name, name ) )
        {
            view.appendChild( field.getXMLElement( doc, Locale.ROOT ) );
        }
        return (DataViewVO)ModelFactory.readVO( view );
    }

    /**
     * @param name the name of a data view
     * @return the SQL reference of the view or uploaded table
     * @throws SQLException if there is no such data view
     */
    String getDataViewTable( String name ) throws SQLException
    {
        for( String[] kind : new String[][] { { PUBLIC, "VIEW" }, { CSV, "BASE TABLE" } } )
        {
            try( ResultSet rs = connection.getMetaData().getTables( null, kind[0], name, new String[] { kind[1] } ) )
            {
                if( rs.next() )
                {
                    return quote( kind[0] ) + '.' + quote( name );
                }
            }
        }
        throw new SQLException( "Unknown data view " + name );
    }

    /**
     * Makes an uploaded CSV file a table of schema CSV, replacing an earlier upload of the same name.
     * @param csv the file with the user's column names and types
     * @return the name of the new data view
     * @throws Exception if the file doesn't fit its columns
     */
    String upload( CSVPropsVO csv ) throws Exception
    {
        String name = csv.getName().replaceFirst( "(?i)\\.csv$", "" );
        String table = quote( CSV ) + '.' + quote( name );
        List<ColumnDescription> columns = csv.getColumns();
        StringBuilder create = new StringBuilder( "CREATE TABLE " ).append( table ).append( " (" );
        StringBuilder insert = new StringBuilder( "INSERT INTO " ).append( table ).append( " VALUES (" );
        for( int i = 0; i < columns.size(); i++ )
        {
            create.append( i > 0 ? ", " : "" ).append( quote( columns.get( i ).getName() ) ).append( ' ' )
                .append( sqlType( columns.get( i ).getType() ) );
            insert.append( i > 0 ? ", ?" : "?" );
        }
        List<String[]> rows = parseCsv( new String( csv.getCsvData(), csv.getEncoding() ), csv.getSeparator(),
                                        columns.size() );
        // the client's parser took the first line as names if it found a header
        String[] names = new CsvParser( csv.getCsvData(), Locale.getDefault(), csv.getEncoding(), csv.getSeparator() )
            .getColumnNames();
        if( !rows.isEmpty() && Arrays.equals( rows.get( 0 ), names ) )
        {
            rows.remove( 0 );
        }
        try( Statement statement = connection.createStatement() )
        {
            statement.execute( "DROP TABLE IF EXISTS " + table );
            statement.execute( create.append( ')' ).toString() );
            statement.execute( "COMMENT ON TABLE " + table + " IS 'Uploaded " + csv.getName().replace( "'", "''" ) + "'" );
        }
        try( PreparedStatement statement = connection.prepareStatement( insert.append( ')' ).toString() ) )
        {
            for( String[] row : rows )
            {
                for( int i = 0; i < row.length; i++ )
                {
                    statement.setString( i + 1, row[i] == null || row[i].isEmpty() ? null : row[i] );
                }
                statement.executeUpdate();
            }
        }
        return name;
    }

    /**
     * Splits CSV text into rows of cells; double quotes enclose cells with separators.
     */
    private static List<String[]> parseCsv( String text, char separator, int count )
    {
        List<String[]> rows = new ArrayList<>();
        for( String line : text.split( "\r?\n" ) )
        {
            if( line.isBlank() )
            {
                continue;
            }
            String[] row = new String[count];
            int column = 0;
            boolean quoted = false;
            StringBuilder cell = new StringBuilder();
            for( char c : line.toCharArray() )
            {
                if( c == '"' )
                {
                    quoted = !quoted;
                }
                else if( c == separator && !quoted )
                {
                    if( column < count )
                    {
                        row[column++] = cell.toString().trim();
                    }
                    cell.setLength( 0 );
                }
                else
                {
                    cell.append( c );
                }
            }
            if( column < count )
            {
                row[column] = cell.toString().trim();
            }
            rows.add( row );
        }
        return rows;
    }

    /**
     * @param name an SQL identifier
     * @return the quoted identifier
     */
    static String quote( String name )
    {
        return '"' + name.replace( "\"", "\"\"" ) + '"';
    }

    /**
     * Maps a JDBC type to a value type of FieldVO; decimals with two digits are currencies.
     */
    private static int valueType( int sqlType, int digits )
    {
        switch( sqlType )
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return FieldVO.NUMBER;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return digits == 2 ? FieldVO.CURRENCY : FieldVO.NUMBER;
            case Types.BOOLEAN:
            case Types.BIT:
                return FieldVO.BOOLEAN;
            case Types.DATE:
                return FieldVO.DATE;
            case Types.TIME:
                return FieldVO.TIME;
            case Types.TIMESTAMP:
                return FieldVO.DATETIME;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
                return FieldVO.STRING;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return FieldVO.BINARY;
            default:
                return FieldVO.UNKNOWN;
        }
    }

    /**
     * Maps a value type of FieldVO to the SQL type of an uploaded column.
     */
    private static String sqlType( int valueType )
    {
        switch( valueType )
        {
            case FieldVO.NUMBER:
                return "DECFLOAT";
            case FieldVO.CURRENCY:
                return "DECIMAL(20, 2)";
            case FieldVO.BOOLEAN:
                return "BOOLEAN";
            case FieldVO.DATE:
                return "DATE";
            case FieldVO.TIME:
                return "TIME";
            case FieldVO.DATETIME:
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }
}
