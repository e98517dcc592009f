package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * All infos needed to store parameters.
 */
public class Parameter extends VO {

    /**
     * The available attributes of the parameter tag.
     */
    private static enum ParameterAttribute {
                                            columnName, columnType, dataType, remarks, value, isSetValue;
    }

    /**
     * The classes a parameter value is read as: strings, numbers, booleans, dates and arrays or lists of these.
     */
    private static final ObjectInputFilter VALUE_FILTER = ObjectInputFilter.Config.createFilter(
        "java.lang.String;java.lang.Boolean;java.lang.Character;java.lang.Number;java.lang.Byte;java.lang.Short;"
            + "java.lang.Integer;java.lang.Long;java.lang.Float;java.lang.Double;java.math.BigInteger;java.math.BigDecimal;"
            + "java.util.Date;java.sql.Date;java.sql.Time;java.sql.Timestamp;java.util.ArrayList;java.lang.Object;!*" );

    private String columnName;

    private int columnType;

    private int dataType;

    private String remarks;

    private Object value;

    private boolean isSetValue;

    /**
     * Descr. the column name of the parameter in the database table.
     * 
     * @param columnName the column name
     * @see Parameter#columnName
     */
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /**
     * Returns the actual column name.
     * 
     * @return the column name
     * @see Parameter#columnName
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * Descr. if this column is IN-, IN-OUT or OUT-parameter.
     * 
     * @param columnType the column type
     * @see Parameter#columnType
     */
    public void setColumnType(int columnType) {
        this.columnType = columnType;
    }

    /**
     * Descr. if this column is IN-, IN-OUT or OUT-parameter.
     * 
     * @return the column type
     * @see Parameter#columnType
     */
    public int getColumnType() {
        return columnType;
    }

    /**
     * Descr. the data type of the parameter.
     * 
     * @param dataType the data type
     * @see Parameter#dataType
     */
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns the data type of the parameter.
     * 
     * @return the data type
     * @see Parameter#dataType
     */
    public int getDataType() {
        return dataType;
    }

    /**
     * Descr. the remarks / comments of the paramter.
     * 
     * @param remarks the remarks
     * @see Parameter#remarks
     */
    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * Returns the remarks / comments related to the parameter
     * 
     * @return the remarks
     * @see Parameter#remarks
     */
    public String getRemarks() {
        return remarks;
    }

    /**
     * Returns the value for of current parameter.
     * 
     * @return Returns the value of current parameter.
     * @see Parameter#value
     */
    public Object getValue() {
        return this.value;
    }

    /**
     * Sets the value of this parameter to the given value.
     * 
     * @param value
     * @see Parameter#value
     */
    public void setValue(Object value) {
        this.value = value;
        // isSetValue becomes true even for a null value. This keeps an explicit null apart from a
        // value never set, and the flag survives the XML round trip even though no CDATA is
        // written for null.
        this.isSetValue = true;
    }

    /**
     * 
     * @return
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The value is left out of this text.
        return columnName + " " + columnType + " " + dataType + " " + remarks;
    }

    /**
     * Getter for the xml representation of the VO.
     * 
     * @param doc Document
     * @param locale Locale
     * @return XMLElements
     * @see com.inet.adhoc.base.model.VO#getXMLElement(org.w3c.dom.Document, java.util.Locale)
     */
    @Override
    public Element getXMLElement(Document doc, Locale locale) {
        Element result = doc.createElement( AdHocXmlTag.Parameter.name() );
        result.setAttribute( ParameterAttribute.columnName.name(), columnName );
        result.setAttribute( ParameterAttribute.columnType.name(), String.valueOf( columnType ) );
        result.setAttribute( ParameterAttribute.dataType.name(), String.valueOf( dataType ) );
        result.setAttribute( ParameterAttribute.remarks.name(), remarks );
        if( value != null ) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] byteArray = new byte[0];
            try {
                // Any failure here, such as a value that is not Serializable, is swallowed. The
                // parameter is then written without its value.
                ObjectOutputStream oos = new ObjectOutputStream( os );
                oos.writeObject( value );
                byteArray = os.toByteArray();
                oos.close();
            } catch( Exception e ) {
                // ignore
            }
            // The serialized bytes are stored as the text of Arrays.toString, e.g. bytes {1, -2}
            // become "[1, -2]". If serialization fails, byteArray stays empty and "[]" is written,
            // which reads back as no value.
            Node xmlNode = doc.createCDATASection( Arrays.toString( byteArray ) );
            result.appendChild( xmlNode );
        }
        result.setAttribute( ParameterAttribute.isSetValue.name(), String.valueOf( isSetValue ) );
        return result;
    }

    /**
     * Reader for the xml representation of this VO.
     * 
     * @param result XMLElement
     * @see com.inet.adhoc.base.model.VO#readXMLElement(org.w3c.dom.Element)
     */
    @Override
    public void readXMLElement(Element result) {
        columnName = result.getAttribute( ParameterAttribute.columnName.name() );
        // DOM getAttribute returns "" for a missing attribute, so a missing columnType or dataType
        // throws NumberFormatException.
        columnType = Integer.parseInt( result.getAttribute( ParameterAttribute.columnType.name() ) );
        dataType = Integer.parseInt( result.getAttribute( ParameterAttribute.dataType.name() ) );
        remarks = result.getAttribute( ParameterAttribute.remarks.name() );
        // Only the first child is read. A first child holding only whitespace is skipped by the
        // trim check below.
        Node firstChild = result.getFirstChild();
        if( firstChild != null ) {
            String arrayString = firstChild.getTextContent();
            if( arrayString != null && arrayString.trim().length() > 0 ) {
                // This assumes the bracketed Arrays.toString form. The first and last characters
                // are cut off unchecked, so text without brackets loses real digits.
                arrayString = arrayString.substring( 1 );
                arrayString = arrayString.substring( 0, arrayString.length() - 1 );
                // Both comma and space act as separators, so "1, -2" yields the tokens "1" and
                // "-2".
                StringTokenizer tokenizer = new StringTokenizer( arrayString, ", " );
                byte[] returnByteArray = new byte[tokenizer.countTokens()];
                int i = 0;
                while( tokenizer.hasMoreElements() ) {
                    String element = (String)( tokenizer.nextElement() );
                    // A token that is not a number, or lies outside -128..127, throws
                    // NumberFormatException. That is outside the try, so it leaves readXMLElement
                    // before isSetValue is read.
                    returnByteArray[i++] = Byte.parseByte( element );
                }
                try {
                    ByteArrayInputStream is = new ByteArrayInputStream( returnByteArray );
                    ObjectInputStream ois = new ObjectInputStream( is );
                    // The filter must be set before readObject. A class outside VALUE_FILTER fails
                    // the read, the exception is ignored, and value keeps its previous content.
                    ois.setObjectInputFilter( VALUE_FILTER );
                    // An empty byte array, e.g. from "[]", fails in the ObjectInputStream
                    // constructor. value is then left unchanged rather than cleared.
                    value = ois.readObject();
                    ois.close();
                } catch( Exception e ) {
                    // ignore
                }
            }
        }
        isSetValue = Boolean.parseBoolean( result.getAttribute( ParameterAttribute.isSetValue.name() ) );
    }

    @Override
    public VO copy() {
        Parameter result = new Parameter();
        result.columnName = columnName;
        result.columnType = columnType;
        result.dataType = dataType;
        result.remarks = remarks;
        // The value object is shared with the copy, not duplicated.
        result.value = value;
        result.isSetValue = isSetValue;
        return result;
    }

    public boolean isSetValue() {
        return this.isSetValue;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
}
