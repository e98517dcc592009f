package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.diff.IMatchable;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The TableSource is representing the "FROM" of an SQL statement. It holds information about a database item, as table,
 * view, etc. (could be an artificial one for subqueries). It consists of a type {@link #getType()}, a datasource
 * {@link #getDatasource()}, an alias {@link #getAlias()} and a complete name with catalog, schema and name
 * {@link #getCatalog()}, {@link #getSchema()}, and {@link #getName()}
 *
 */
public class TableSourceVO extends VO implements IMatchable, XMLSerializable, Comparable<TableSourceVO>
{

    /**
     * Attributes of a tableSource in XML.
     */
    enum TableSourceAttribute
    {
        datasource,

        catalog,

        schema,

        name,

        alias,

        sqlStatement,

        quoteStringPrompts,
    }

    /**
     * Type table
     */
    public final static int TABLE = 0;

    /**
     * Type view
     */
    public final static int VIEW = 1;

    /**
     * Type stored procedure
     */
    public final static int SP = 2;

    /**
     * Type command
     */
    public final static int COMMAND = 3;

    private int type = TABLE;

    private String datasource;

    private String alias;

    private List<FieldVO> fieldList;

    private DatabaseEntryPath path;

    private String sqlStatement;

    // on Default Parameter in command-tables will be quoted
    private boolean quoteStringPrompts = true;

    private List<Parameter> parameters = new ArrayList<>();

    /**
     * A Command for a table source with SQL.
     * 
     * @param datasource the datasource
     * @param alias the alias of the command
     * @param sqlStatement the SQL statement
     * @param quoteStringPrompts true if the paramerter should be quoted
     */
    public TableSourceVO( String datasource, String alias, String sqlStatement, boolean quoteStringPrompts )
    {
        if( datasource == null )
        {
            throw new IllegalArgumentException( "null argument 'datasource'" );
        }
        if( alias == null )
        {
            throw new IllegalArgumentException( "null argument 'alias'" );
        }
        this.type = COMMAND;
        this.datasource = datasource;
        path = new DatabaseEntryPath( null, null, "" );
        this.alias = alias;
        this.sqlStatement = sqlStatement;
        this.quoteStringPrompts = quoteStringPrompts;
    }

    /**
     * Constructs instance
     * 
     * @param type type of the source value like table or view
     * @param datasource the datasource
     * @param path identifies the source
     */
    public TableSourceVO( int type, String datasource, DatabaseEntryPath path )
    {
        if( type != TABLE && type != VIEW && type != SP )
        {
            throw new IllegalArgumentException( "illegal argument 'type' " + type );
        }
        if( datasource == null )
        {
            throw new IllegalArgumentException( "null argument 'datasource'" );
        }
        if( path == null )
        {
            throw new IllegalArgumentException( "null argument 'path'" );
        }
        this.type = type;
        this.datasource = datasource;
        this.path = path;
        this.alias = null;
    }

    /**
     * Constructs an empty instance
     */
    public TableSourceVO()
    {
        // nothing todo
    }

    /**
     * @return type type of the source value like table or view
     */
    public int getType()
    {
        return type;
    }

    /**
     * @return datasource this source belongs to
     */
    public String getDatasource()
    {
        return datasource;
    }

    /**
     * Returns text identifying this data source in the database. For tables, views and stored procedured, this is the
     * qualified name. For commands, this it the alias since there is no qualified name.
     *
     * @return identifier
     * @see #getAlias()
     */
    public String getDatabaseIdentifier()
    {
        if( type == COMMAND )
        {
            return getAlias();
        }
        else
        {
            return path.getFullName();
        }
    }

    /**
     * Sets a new alias. If there are fields available for this Table, these fields will be updated.
     *
     * @param alias the new alias
     */
    public void setAlias( String alias )
    {
        if( alias == null || alias.trim().length() == 0 )
        {
            throw new IllegalArgumentException( "Empty alias is not allowed" );
        }

        if( fieldList != null )
        {
            List<FieldVO> updatedFields = new ArrayList<>( fieldList.size() );
            for( FieldVO field : fieldList )
            {
                FieldVO updatedField = new FieldVO( field.getName(), alias, field.getValueType() );
                updatedField.setAlias( field.getAlias() );
                updatedFields.add( updatedField );
            }
            fieldList = updatedFields;
        }

        this.alias = alias;
    }

    /**
     * @return the alias of the data source
     * @see #isArtificialAlias()
     */
    public String getAlias()
    {
        return alias != null ? alias : path.getName();
    }

    /**
     * Test if the reported alias was an artificial one instead of a real one. If no alias was set, the name is
     * returned as alias and this is the flag to know that it is an artificial one.
     *
     * @return true if the alias is of artificial origin
     */
    public boolean isArtificialAlias()
    {
        return alias == null;
    }

    /**
     * @return catalog the source belongs to
     */
    public String getCatalog()
    {
        return path.getCatalog();
    }

    /**
     * @return the schema the source belongs to
     */
    public String getSchema()
    {
        return path.getSchema();
    }

    /**
     * @return name of the actual source. The alias for COMMANDS
     */
    public String getName()
    {
        if( type == COMMAND )
        {
            return getAlias();
        }
        else
        {
            return path.getName();
        }
    }

    /**
     * @return List of fields this source exports
     */
    public List<FieldVO> getFieldList()
    {
        return fieldList;
    }

    /**
     * Sets the list of exported fields
     * 
     * @param fieldList the list of exported fields.
     */
    public void setFieldList( List<FieldVO> fieldList )
    {
        this.fieldList = fieldList;
    }

    /**
     * Set sqlStatement. Only used in commands.
     *
     * @param sqlStatement the SQL statement
     */
    public void setSqlStatement( String sqlStatement )
    {
        this.sqlStatement = sqlStatement;
    }

    /**
     * get SQLStatement. Only the type command will have an sqlStatement
     *
     * @return sqlStatement
     */
    public String getSqlStatement()
    {
        return sqlStatement;
    }

    /**
     * sets the quoteStringPrompts flag for command source.
     *
     * @param bool true if string-parameters in commands should be quoted.
     */
    public void setQuoteStringPrompts( boolean bool )
    {
        quoteStringPrompts = bool;
    }

    /**
     * gets the quoteStringPrompts flag for command source.
     *
     * @return true if string-parameters in commands should be quoted.
     */
    public boolean getQuoteStringPrompts()
    {
        return quoteStringPrompts;
    }

    /**
     * @return true if the TableSource is a table
     */
    public boolean isTable()
    {
        return getType() == TABLE;
    }

    /**
     * 
     * @return true if the TableSource is a View
     */
    public boolean isView()
    {
        return getType() == VIEW;
    }

    /**
     * 
     * @return true if the TableSource is a Stored Procedure
     */
    public boolean isSp()
    {
        return getType() == SP;
    }

    /**
     * 
     * @return true if the TableSource is a Command
     */
    public boolean isCommand()
    {
        return getType() == COMMAND;
    }

    @Override
    public boolean isEmpty()
    {
        return fieldList == null || fieldList.isEmpty();
    }

    /**
     * Get the number of fields, which this TableSource "exports".
     * 
     * @return the amount of fields which this TableSource "exports".
     */
    public int getSizeOfFields()
    {
        return fieldList == null ? 0 : fieldList.size();
    }

    @Override
    public int compareTo( TableSourceVO o )
    {
        int result = ModelFactory.compare( getAlias(), o.getAlias() );
        if( result != 0 )
        {
            return result;
        }
        result = ModelFactory.compare( datasource, o.datasource );
        if( result != 0 )
        {
            return result;
        }
        if( getType() != o.getType() )
        {
            return Integer.valueOf( getType() ).compareTo( Integer.valueOf( o.getType() ) );
        }
        return ModelFactory.compare( path, o.path );
    }

    @Override
    public TableSourceVO copy()
    {
        TableSourceVO copy;
        if( isCommand() )
        {
            copy = new TableSourceVO( datasource, getAlias(), sqlStatement, quoteStringPrompts );
        }
        else
        {
            copy = new TableSourceVO( type, datasource, path.copy() );
            copy.alias = alias;
        }
        copy.setFieldList( AHBaseUtils.copy( fieldList ) );
        copy.setParameters( AHBaseUtils.copy( parameters ) );
        return copy;
    }

    @Override
    public boolean equals( Object o )
    {
        return o instanceof TableSourceVO && compareTo( (TableSourceVO)o ) == 0;
    }

    /**
     * Checks two lists of TableSourceVOs for equality. The order is ignored. Null instead of lists is treated as an
     * empty list. Null elements will cause a {@link NullPointerException} and duplicates are handled as well
     * as different elements, so 1, 2, 2 and 1, 1, 2 are not equal
     *
     * @param sources1 the first list
     * @param sources2 the second list
     * @return true if both lists contain identical items
     */
    public static boolean equals( List<TableSourceVO> sources1, List<TableSourceVO> sources2 )
    {
        TableSourceVO[] a1 = sources1 == null ? new TableSourceVO[0] : sources1.toArray( new TableSourceVO[sources1
            .size()] );
        TableSourceVO[] a2 = sources2 == null ? new TableSourceVO[0] : sources2.toArray( new TableSourceVO[sources2
            .size()] );
        Arrays.sort( a1 );
        Arrays.sort( a2 );
        return Arrays.equals( a1, a2 );
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element el = doc.createElement( AdHocXmlTag.TableSource.name() );
        AdHocXmlAttribute.setAttribute( el, AdHocXmlAttribute.type, String.valueOf( type ) );
        el.setAttribute( TableSourceAttribute.datasource.name(), datasource );
        if( path.getCatalog() != null )
        {
            el.setAttribute( TableSourceAttribute.catalog.name(), path.getCatalog() );
        }
        if( path.getSchema() != null )
        {
            el.setAttribute( TableSourceAttribute.schema.name(), path.getSchema() );
        }
        AdHocXmlAttribute.setAttribute( el, AdHocXmlAttribute.name, path.getName() );
        el.setAttribute( TableSourceAttribute.alias.name(), alias );

        if( sqlStatement != null )
        {
            Element sp = doc.createElement( TableSourceAttribute.sqlStatement.name() );
            sp.appendChild( doc.createCDATASection( sqlStatement ) );
            el.appendChild( sp );
        }
        if( !quoteStringPrompts )
        {
            el.setAttribute( TableSourceAttribute.quoteStringPrompts.name(), "false" );
        }
        if( fieldList != null )
        {
            for( FieldVO fieldVO : fieldList )
            {
                el.appendChild( fieldVO.getXMLElement( doc, locale ) );
            }
        }
        for( Parameter parameter : parameters )
        {
            el.appendChild( parameter.getXMLElement( doc, locale ) );
        }
        return el;
    }

    @Override
    public void readXMLElement( Element element )
    {
        type = Integer.parseInt( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.type ) );
        datasource = element.getAttribute( TableSourceAttribute.datasource.name() );
        String catalog = element.getAttribute( TableSourceAttribute.catalog.name() );
        if( catalog.length() == 0 )
        {
            catalog = null;
        }
        String schema = element.getAttribute( TableSourceAttribute.schema.name() );
        if( schema.length() == 0 )
        {
            schema = null;
        }
        String name = AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.name );
        path = new DatabaseEntryPath( catalog, schema, name );
        alias = element.getAttribute( TableSourceAttribute.alias.name() );
        if( alias != null && alias.length() == 0 )
        {
            alias = null;
        }
        quoteStringPrompts = !"false".equalsIgnoreCase(
            element.getAttribute( TableSourceAttribute.quoteStringPrompts.name() ) );
        NodeList nodeList = element.getChildNodes();
        if( nodeList.getLength() > 0 )
        {
            fieldList = new ArrayList<>();
            for( int i = 0; i < nodeList.getLength(); i++ )
            {
                Node current = nodeList.item( i );
                if( TableSourceAttribute.sqlStatement.name().equals( current.getNodeName() ) )
                {
                    sqlStatement = current.getFirstChild().getTextContent();
                }
                else if( AdHocXmlTag.Parameter.name().equals( current.getNodeName() ) )
                {
                    Parameter param = new Parameter();
                    param.readXMLElement( (Element)current );
                    parameters.add( param );
                }
                else
                {
                    FieldVO field = new FieldVO();
                    field.readXMLElement( (Element)current );
                    fieldList.add( field );
                }
            }
        }
    }

    @Override
    public boolean matches( VO vo )
    {
        if( !( vo instanceof TableSourceVO ) )
        {
            return false;
        }
        return ModelFactory.compare( getAlias(), ( (TableSourceVO)vo ).getAlias() ) == 0;
    }

    /**
     * Set the parameters list for a tableSource. Used in TableSource of type command.
     *
     * @param parameters The parameters
     */
    public void setParameters( List<Parameter> parameters )
    {
        if( parameters == null )
        {
            throw new IllegalArgumentException( "List 'parameters' is null." );
        }
        this.parameters = parameters;
    }

    /**
     * Get the parameter for a Command. Only used in TableSource of type command.
     *
     * @return the parameters
     */
    public List<Parameter> getParameters()
    {
        return parameters;
    }

    @Override
    public String toString()
    {
        return getAlias();
    }

    /**
     * returns a instance for the new data source for a table source
     * 
     * @param oracle unused
     *
     * @param newDatasourceName name of the new data source
     * @param oldTSVO the old table source VO, needed to copy sublinks
     * @return instance of the table source VO with the new data source
     */
    public static TableSourceVO getInstance( TableSourceVO oldTSVO, String newDatasourceName, boolean oracle )
    {
        TableSourceVO changedTSVO = oldTSVO.copy();
        changedTSVO.datasource = newDatasourceName;
        changedTSVO.path = new DatabaseEntryPath( oldTSVO.path.getCatalog(), oldTSVO.path.getSchema(),
                                                  oldTSVO.path.getName() );
        return changedTSVO;
    }

    /**
     * returns a instance for the new alias and sql-statement for a tablesource command
     * 
     * 
     * @param newAlias new alias
     * @param oldTSVO the old table source VO, needed to copy sublinks
     * @return new instance of the table source VO with the new alias and sql-statement
     */
    public static TableSourceVO getInstance( TableSourceVO oldTSVO, String newAlias, String sqlStatement )
    {
        TableSourceVO changedTSVO = oldTSVO.copy();
        changedTSVO.setAlias( newAlias );
        changedTSVO.setSqlStatement( sqlStatement );
        return changedTSVO;
    }

    /**
     * returns a instance with a new type for a tablesource
     * 
     * 
     * @param type new type
     * @param oldTSVO the old table source VO, needed to copy sublinks
     * @return new instance of the table source VO with the new type
     */
    public static TableSourceVO getInstance( TableSourceVO oldTSVO, int type )
    {
        if( type != TABLE && type != VIEW && type != SP && type != COMMAND )
        {
            throw new IllegalArgumentException( "illegal argument 'type' " + type );
        }
        TableSourceVO changedTSVO = oldTSVO.copy();
        changedTSVO.type = type;
        return changedTSVO;
    }
}
