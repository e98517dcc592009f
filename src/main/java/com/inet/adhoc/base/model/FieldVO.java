package com.inet.adhoc.base.model;

import com.inet.adhoc.base.model.diff.IMatchable;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * VO for for the ah- Classes of ad hoc.
 */
public class FieldVO extends VO implements IMatchable {

    /**
     * Valuetype without content.
     */
    public static final int UNKNOWN = -1;

    /**
     * Valuetype always used for Aggregation.
     */
    public static final int NUMBER = 6;

    /**
     * Valuetype.
     */
    public static final int STRING = 11;

    public static final int DATE = 9;

    public static final int TIME = 10;

    /**
     * Valuetype.
     * "Zeitstempel"
     */
    public static final int DATETIME = 15;

    /**
     * Valuetype always used for Aggregation.
     */
    public static final int CURRENCY = 7;

    /**
     * Valuetype.
     */
    public static final int BOOLEAN = 8;

    public static final int BINARY = 14;

    /**
     * Special type that indicates a cursor type.
     */
    public static final int CURSOR = -10;

    /**
     * Enables to differ a field, which is
     * <ul>
     * <li>retrieved directly from the database</li>
     * <li>calculated in a formula or</li>
     * <li>a SQL field with constant values</li>
     * </ul>
     * 
     *
     */
    public enum FieldType
    {
        DatabaseField, FormulaField, SQLField, Other;
    }

    /**
     * Stays UNKNOWN only for an instance made by the empty constructor until readXMLElement sets a
     * type.
     */
    private int valueType = UNKNOWN;

    private String name;

    private String tableSourceName;

    private FieldType fieldType;

    private String alias;

    /**
     * There is a known set of <b>valueType</b>, see the values define above
     * all public static final.
     * 
     */
    public FieldVO( String name, String tableSourceName, int valueType )
    {
        // This constructor always makes a DatabaseField, so validate() requires a non-blank
        // tableSourceName.
        this.name = name;
        this.tableSourceName = tableSourceName;
        this.valueType = valueType;
        this.fieldType = FieldType.DatabaseField;
        validate();
    }

    /**
     * tableSourceName stays null here. Passing FieldType.DatabaseField therefore always fails
     * validation, and getCCName() would yield "null.<name>".
     */
    public FieldVO( String name, FieldType fieldType, int valueType )
    {
        this.name = name;
        this.fieldType = fieldType;
        this.valueType = valueType;
        validate();
    }

    /**
    * Create an empty FieldVO.
    */
    FieldVO() {
        //do nothing
    }

    /**
     * Throws IllegalArgumentException on the first broken rule: value type, then fieldType, then
     * name. Only database fields need a non-blank tableSourceName.
     */
    private void validate()
    {
        switch( valueType ) {
        case BINARY:
        case BOOLEAN:
        case UNKNOWN:
        case STRING:
        case DATE:
        case DATETIME:
        case TIME:
        case NUMBER:
        case CURRENCY:
        case CURSOR:
            break;
        default:
            throw new IllegalArgumentException( "illegal argument 'valueType' " + valueType );
        }
        if( fieldType == null ) {
            throw new IllegalArgumentException( "Parameter 'fieldType' is null" );
        }
        if( name == null || name.trim().length()==0 ) {
            throw new IllegalArgumentException( "Parameter 'name' is null or empty" );
        }
        if( isDatabaseField() && ( tableSourceName==null || tableSourceName.trim().length()==0 ) ) {
            throw new IllegalArgumentException( "Parameter 'tableSourceName' is null or empty" );
        }
    }

    /**
     * Translates the old "type" attribute, which used indices 0 to 8, into the current constants.
     * For example, legacy 2 becomes DATE (9) and legacy 8 becomes CURSOR. An index outside 0 to 8
     * becomes UNKNOWN instead of failing.
     */
    private static int mapLegacyType( int value )
    {
        switch( value ) {
        case 0:
            return NUMBER;
        case 1:
            return STRING;
        case 2:
            return DATE;
        case 3:
            return TIME;
        case 4:
            return DATETIME;
        case 5:
            return CURRENCY;
        case 6:
            return BOOLEAN;
        case 7:
            return BINARY;
        case 8:
            return CURSOR;
        default:
            return UNKNOWN;
        }
    }

    public int getValueType()
    {
        return valueType;
    }

    public boolean isTypeOf( int type )
    {
        return type == getValueType();
    }

    public String getName()
    {
        return name;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias( String alias )
    {
        // Null clears the alias, but an empty or blank alias is rejected.
        if( alias!=null && alias.trim().length()==0 ) {
            throw new IllegalArgumentException( "Empty alias is not allowed" );
        }
        this.alias = alias;
    }

    /**
     * @return The the tablesource this field is retrieved from.
     */
    public String getTableSourceName()
    {
        return tableSourceName;
    }

    /**
     * @return the full name of the field: the alias if it differs from the
     *         name, otherwise the default full name.
     */
    public String getFullName()
    {
        // An alias equal to the name counts as no alias.
        if( alias != null && !alias.equals( name ) ) {
            return alias;
        }
        return getDefaultFullName();
    }

    private String getDefaultFullName()
    {
        // Unlike getCCName(), formula and SQL fields return the bare name here, without the '@' or
        // '%' prefix.
        if( isDatabaseField() && tableSourceName != null ) {
            return getCCName();
        } else if( isFormulaField() ) {
            return name;
        } else if( isSQLField() ) {
            return name;
        }
        return name;
    }

    /**
     * Return a unique CCName
     * 
     * @return the Name for crosscalc
     */
    public String getCCName()
    {
        // The prefix keeps field kinds apart. With table "Orders" and name "Id": database field
        // "Orders.Id", formula "@Id", SQL "%Id", and Other just "Id".
        if( isDatabaseField() ) {
            return tableSourceName + '.' + name;
        } else if( isFormulaField() ) {
            return '@' + name;
        } else if( isSQLField() ) {
            return '%' + name;
        }
        return name;
    }

    @Override
    public boolean equals( Object o )
    {
        if( !( o instanceof FieldVO ) ) {
            return false;
        }
        FieldVO vo = ( FieldVO )o;
        // The alias is ignored. The table source counts only through the CCName, which includes it
        // only for database fields.
        return valueType == vo.valueType && fieldType == vo.fieldType && getCCName().equals( vo.getCCName() );
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals(), so equal fields always hash alike.
        return ( ( 31 * fieldType.hashCode() ) * 31 ) + 31 * getCCName().hashCode() + valueType;
    }

    @Override
    public FieldVO copy()
    {
        // Picks the constructor that matches the field kind, because non-database fields may have
        // no table source. setAlias(null) is allowed.
        FieldVO out = null;
        if( isDatabaseField() ) {
            out = new FieldVO( name, tableSourceName, valueType );
        } else {
            out = new FieldVO( name, fieldType, valueType );
        }
        out.setAlias( alias );
        return out;
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element entry = doc.createElement( AdHocXmlTag.Field.name() );
        // Always writes the type as "type2", never the legacy "type" attribute.
        entry.setAttribute( AdHocXmlAttribute.type2.name(), String.valueOf( valueType ) );
        entry.setAttribute( AdHocXmlAttribute.name.name(), name );
        if( alias != null ) {
            entry.setAttribute( AdHocXmlAttribute.alias.name(), alias );
        }
        entry.setAttribute( AdHocXmlAttribute.tablesourceName.name(), tableSourceName );
        entry.setAttribute( AdHocXmlAttribute.fieldType.name(), fieldType.name() );
        return entry;
    }

    @Override
    public void readXMLElement( Element element )
    {
        NamedNodeMap attributes = element.getAttributes();
        // The legacy "type" is read first, so "type2" overrides it when both are present. A
        // non-numeric value throws NumberFormatException.
        if( attributes.getNamedItem( AdHocXmlAttribute.type.name() ) != null ) {
            valueType = mapLegacyType( Integer.parseInt( element.getAttribute( AdHocXmlAttribute.type.name() ) ) );
        }
        if( attributes.getNamedItem( AdHocXmlAttribute.type2.name() ) != null ) {
            valueType = Integer.parseInt( element.getAttribute( AdHocXmlAttribute.type2.name() ) );
        }
        if( attributes.getNamedItem( AdHocXmlAttribute.fieldType.name() ) != null ) {
            // An unknown enum name throws IllegalArgumentException.
            fieldType = FieldType.valueOf( element.getAttribute( AdHocXmlAttribute.fieldType.name() ) );
        }
        if( attributes.getNamedItem( AdHocXmlAttribute.name.name() ) != null ) {
            name = element.getAttribute( AdHocXmlAttribute.name.name() );
        }
        if( attributes.getNamedItem( AdHocXmlAttribute.alias.name() ) != null ) {
            alias = element.getAttribute( AdHocXmlAttribute.alias.name() );
        }
        if( attributes.getNamedItem( AdHocXmlAttribute.tablesourceName.name() ) != null ) {
            tableSourceName = element.getAttribute( AdHocXmlAttribute.tablesourceName.name() );
        }
        // Attributes that are missing keep their previous values. On an instance from the empty
        // constructor, a missing name or fieldType makes this call throw.
        validate();
    }

    @Override
    public boolean matches( VO otherObject )
    {
        return equals( otherObject );
    }

    @Override
    public boolean isEmpty() {
    	// A field always counts as content, even with an UNKNOWN value type.
    	return false;
    }

    /**
     * @return the {@link FieldType}.
     */
    public FieldType getFieldType()
    {
        return fieldType;
    }
    
    /**
     * find out if {@link FieldType} field is a {@link FieldType#DatabaseField}
     * @return TRUE, if {@link FieldType} is a {@link FieldType#DatabaseField}
     */
    public boolean isDatabaseField()
    {
        return fieldType == FieldType.DatabaseField;
    }

    /**
     * find out if {@link FieldType} field is a {@link FieldType#FormulaField}
     * @return TRUE, if {@link FieldType} is a {@link FieldType#FormulaField}
     */
    public boolean isFormulaField()
    {
        return fieldType == FieldType.FormulaField;
    }

    /**
     * find out if {@link FieldType} field is a {@link FieldType#SQLField}
     * @return TRUE, if {@link FieldType} is a {@link FieldType#SQLField}
     */
    public boolean isSQLField()
    {
        return fieldType == FieldType.SQLField;
    }
    
    
    /**
     * A short name prefers any alias, otherwise the bare name. A long name uses the alias only if
     * it differs from the name, otherwise the default full name. For example, with no alias, table
     * "Orders" and name "Id": short gives "Id", long gives "Orders.Id".
     */
    public String getDisplayName(boolean shortName) {
        if(getAlias()!=null && (shortName || !getAlias().equals(getName()))) {
            return getAlias();
        }
        if(!shortName) {
            return getDefaultFullName();
        }
        return getName();
    }
}
