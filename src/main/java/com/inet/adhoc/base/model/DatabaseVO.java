package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * VO describing a database and its table sources.
 * 
 *
 */
public class DatabaseVO extends VO implements IEmptyCheck{

    private String datasourceName;

    private boolean init;

    private boolean oracle;

    private boolean jdbc;

    private List<TableSourceVO> tableSourceList;

    private String user = "";

    /**
     * Create an empty DatabaseVO instance.
     */
    DatabaseVO() {
        tableSourceList = new ArrayList<TableSourceVO>();
    }

    public DatabaseVO( String name )
    {
        this( name, true );
    }

    public DatabaseVO( String name, boolean init )
    {
        if (name == null) {
            throw new IllegalArgumentException( "name is null" );
        }
        this.datasourceName = name;
        this.init = init;
        this.tableSourceList = new ArrayList<TableSourceVO>();
    }

    public List<TableSourceVO> getTableSourceList()
    {
        return tableSourceList;
    }

    public void setTableSourceList( List<TableSourceVO> tableSourceList )
    {
        if( tableSourceList ==null ) {
            throw new IllegalArgumentException( "Parameter 'tableSourceList' is null." );
        }
        this.tableSourceList = tableSourceList;
    }

    @Override
    public DatabaseVO copy()
    {
        DatabaseVO vo = new DatabaseVO( datasourceName );
        vo.init = this.init;
        vo.oracle = this.oracle;
        vo.tableSourceList = AHBaseUtils.copy( this.tableSourceList );
        vo.user = this.user;
        vo.jdbc = this.jdbc;
        return vo;
    }

    @Override
    public boolean equals( Object o )
    {
        if( !( o instanceof DatabaseVO ) ) {
            return false;
        }
        DatabaseVO vo = ( DatabaseVO )o;
        return this.getDatasourceName().equals( vo.getDatasourceName() );
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element entry = doc.createElement( AdHocXmlTag.Database.name() );
        AdHocXmlAttribute.setAttribute( entry, AdHocXmlAttribute.name, this.datasourceName );
        AdHocXmlAttribute.setAttribute( entry, AdHocXmlAttribute.isInit, Boolean.toString( this.init ) );
        AdHocXmlAttribute.setAttribute( entry, AdHocXmlAttribute.isOracle, Boolean.toString( this.oracle ) );
        AdHocXmlAttribute.setAttribute( entry, AdHocXmlAttribute.isJDBC, Boolean.toString( this.jdbc ) );
        AdHocXmlAttribute.setAttribute( entry, AdHocXmlAttribute.user, this.user );
        for( TableSourceVO table : this.tableSourceList ) {
            entry.appendChild( table.getXMLElement( doc, locale ) );
        }
        return entry;
    }

    @Override
    public void readXMLElement( Element element )
    {
        this.datasourceName = AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.name );
        this.init = Boolean.parseBoolean( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.isInit ) );
        this.setOracle( Boolean.parseBoolean( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.isOracle ) ) );
        this.setJDBC( Boolean.parseBoolean( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.isJDBC ) ) );
        this.user = AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.user );
        this.tableSourceList = new ArrayList<TableSourceVO>();
        NodeList entries = element.getChildNodes();
        for( int i = 0; i < entries.getLength(); i++ ) {
            // skip text and comment nodes between the elements
            if( !( entries.item( i ) instanceof Element ) ) {
                continue;
            }
            Element entry = ( Element )entries.item( i );
            if( entry.getNodeName().equals( AdHocXmlTag.TableSource.name() ) ) {
                TableSourceVO table = new TableSourceVO();
                table.readXMLElement( entry );
                this.tableSourceList.add( table );
            }
        }
    }

    
    /**
     * Get if the datasource is initialized and is usable by the server.
     * 
     * @return if the datasource is initialized and is usable by the server.
     */
    public boolean isInitialized()
    {
        return this.init;
    }

    /**
     * If this DatabaseVO holds an oracle database.
     * @return true if the database is a oracle db.
     */
    public boolean isOracle()
    {
        return this.oracle;
    }

    /**
     * Sets if this DatbaseVO holds a oracle database
     * @param oracle if the database is a oracle db
     */
    public void setOracle( boolean oracle )
    {
        this.oracle = oracle;
    }

    @Override
    public boolean isEmpty() {
        return this.tableSourceList.size()==0;
    }

    /**
     * Get the name of the datasource.
     * 
     * @return the name of the datasource.
     */
    public String getDatasourceName()
    {
        return this.datasourceName;
    }

    /**
     * Gets the description as Datasource name.
     * 
     * @return the datasource name.
     * 
     * @see Object#toString()
     */
    @Override
    public String toString()
    {
        return getDatasourceName();
    }

    /**
     * Get the user for this database.
     * @return the user
     */
    public String getUser()
    {
        return this.user;
    }

    /**
     * Sets the user for this database.
     * @param user the user
     */
    public void setUser( String user )
    {
        if( user == null ) {
            throw new IllegalArgumentException("Parameter 'user' is null");
        }
        this.user = user;
    }
    
    /**
     * @return true when databaseVO is jdbc
     */
    public boolean isJDBC()
    {
    	return this.jdbc;
    }
    
    /**
    * @param isJDBC true when databaseVO is jdbc
    */
    public void setJDBC(boolean isJDBC) {
    	this.jdbc = isJDBC;
    }
}
