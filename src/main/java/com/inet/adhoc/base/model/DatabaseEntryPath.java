package com.inet.adhoc.base.model;

/**
 * This bean stores the location inside the entry node tree of
 * DatabaseEntyVO objects.
 */
public class DatabaseEntryPath implements Copyable<DatabaseEntryPath>, Comparable<DatabaseEntryPath>
{

    private String catalog;

    private String schema;

    private String name;

    /**
     * Creates a new catalog entry path.
     *
     * @param catalog the catalog. Might be null.
     * @param schema the schema. Might be null.
     * @param name The name of the decomposed path.
     * @throws IllegalArgumentException If the name is null
     */
    public DatabaseEntryPath( String catalog, String schema, String name )
    {
        if( name == null )
        {
            throw new IllegalArgumentException( "null argument 'name'" );
        }
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    /**
     * Returns the Catalog.
     *
     * @return the catalog, might be null
     */
    public String getCatalog()
    {
        return catalog;
    }

    /**
     * Returns the schema.
     *
     * @return the schema, might be null
     */
    public String getSchema()
    {
        return schema;
    }

    /**
     * Returns the name.
     *
     * @return the name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo( DatabaseEntryPath o )
    {
        int c = ModelFactory.compare( this.catalog, o.catalog );
        if( c != 0 )
        {
            return c;
        }
        c = ModelFactory.compare( this.schema, o.schema );
        if( c != 0 )
        {
            return c;
        }
        return ModelFactory.compare( this.name, o.name );
    }

    /**
     * {@inheritDoc}
     */
    public DatabaseEntryPath copy()
    {
        return new DatabaseEntryPath( catalog, schema, name );
    }

    /**
     * Returns the full name by concatenating the catalog, schema and name parts.
     *
     * @return the full name
     */
    public String getFullName()
    {
        return concatName( catalog, schema, name );
    }

    /**
     * This method concats the single name parts of a table in one name.
     * 
     * @param catalog the catalog
     * @param schema the schema
     * @param table the tableName
     * @return the full name for the table.
     */
    public static String concatName( String catalog, String schema, String table )
    {
        StringBuffer buffer = new StringBuffer();
        if( catalog != null )
        {
            buffer.append( catalog );
        }
        if( schema != null )
        {
            if( buffer.length() != 0 )
            {
                buffer.append( '.' );
            }
            buffer.append( schema );
        }
        if( table != null )
        {
            if( buffer.length() != 0 )
            {
                buffer.append( '.' );
            }
            buffer.append( table );
        }
        return buffer.toString();
    }

}
