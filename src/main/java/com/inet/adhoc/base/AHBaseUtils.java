package com.inet.adhoc.base;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableByteArray;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableLong;
import com.inet.adhoc.base.xml.XMLSerializableProperties;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.RandomAccess;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Util class with static methods for general helpers.
 */
public class AHBaseUtils {

    private static TransformerFactory transformerFactory;
    private static DocumentBuilderFactory documentBuilderFactory;
    private static DocumentBuilder documentBuilder;
    static {
        try {
            // Any Throwable, such as the class being missing or not accessible, falls back to the
            // standard factory lookup.
            transformerFactory = (TransformerFactory)Class.forName("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl").newInstance(); 
        } catch (Throwable t) {
            transformerFactory = TransformerFactory.newInstance();
        }
        // These calls are outside any try, so a factory that rejects the attribute throws from the
        // static initializer and the class fails to load.
        transformerFactory.setAttribute( "http://javax.xml.XMLConstants/property/accessExternalDTD","");
        transformerFactory.setAttribute( "http://javax.xml.XMLConstants/property/accessExternalStylesheet","");
        
        try {
            documentBuilderFactory = (DocumentBuilderFactory)Class.forName("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl").newInstance(); 
        } catch (Throwable t) {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
        }
        try {
            // With this feature set, parsing any document that has a DOCTYPE fails. If the factory
            // rejects the feature, the error is only logged and parsing goes on without the
            // restriction.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Throwable t) {
            logException(t);
        }
        try {
            // This reads the factory assigned just above, so it must stay after that block.
            documentBuilder = getDocumentBuilderFactory().newDocumentBuilder();
        } catch (Throwable e) {
            // A failure here aborts class initialisation, and every later use of this class throws
            // NoClassDefFoundError.
            throw new IllegalStateException("problems instantiating the DocumentBuilder!!!", e);
        }
    }

    /**
     * Copies a ValueObject list (deep)
     * @param list the list
     * @return the copy
     */
    public static <T extends VO> List<T> copy( List<T> list ) {
        if( list == null )
            return null;

        List<T> retval = new ArrayList<T>( list.size() );
        // Indexed access is used only for RandomAccess lists, so a linked list is not walked from
        // the start for every element. The result is always an ArrayList, whatever list type was
        // passed in.
        if( list instanceof RandomAccess ) {
            for( int i = 0; i < list.size(); i++ ) {
                VO vo = list.get( i );
                // Null elements stay null at the same position. The cast is erased at runtime, so
                // if copy() returns another type, the error appears only where the caller reads
                // the element.
                retval.add( (T)( vo == null ? null : vo.copy() ) );
            }
        } else {
            for( Iterator<T> it = list.iterator(); it.hasNext(); ) {
                VO vo = it.next();
                retval.add( (T)( vo == null ? null : vo.copy() ) );
            }
        }

        return retval;
    }

    /**
     * Encodes a byte[] to a String with hex values
     * @param array the array
     * @return the encoded String
     */
    public static String encodeArrayToString(byte[] array) {
        StringBuilder builder = new StringBuilder(array.length * 2);
        for (int i = 0; i < array.length; i++) {
            // Adding 128 shifts the signed byte range -128..127 to 0..255, so each byte becomes at
            // most two hex digits. Byte 0 becomes 128, written "80"; -128 becomes 0, padded to
            // "00"; 127 becomes "ff". This is not plain hex of the byte, so only
            // decodeStringToArray reads it back.
            String hex = Integer.toHexString(array[i]+128);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }

    /**
     * Decodes a byte[] from a String with hex values
     * @param s the encoded String
     * @return the decoded byte[]
     */
    public static byte[] decodeStringToArray(String s) {
        byte[] buffer = new byte[s.length()/2];
        for (int i = 0; i < s.length(); i+=2) {
            // This undoes the +128 offset, so "80" gives 0 and "00" gives -128. An odd-length
            // string throws StringIndexOutOfBoundsException on the last pair, and any non-hex
            // character throws NumberFormatException.
            byte b = (byte) (Integer.parseInt(s.substring(i, i+2), 16) - 128);
            buffer[i/2] = b;
        }
        return buffer;
    }

    /**
     * Logs an Exception<br>
     * The way of loggin exceptions differs between client and server.<br>
     * So this methods encapsulates a call to the routine that
     * is used the log the message.
     * @param t Throwable which caused the wrong system state
     */
    public static void logException(Throwable t) {
        t.printStackTrace();
    }

    /**
     * Creates a XML Node from a Properties Map.
     * @param document Document the generated node should belong to
     * @param properties HashMap<String,XMLSerializable>
     * @param locale Locale
     * @return Element
     */
    public static Element createPropertiesElement(Document document,
                                                  HashMap<String,XMLSerializable> properties, Locale locale) {
        Element retValue = document.createElement(AdHocXmlTag.Properties.name());

        if (properties != null) {
            for (Map.Entry<String, XMLSerializable> entry : properties.entrySet()) {
                String name = entry.getKey();
                XMLSerializable xmlValue = entry.getValue();
                Element entryNode = document.createElement(AdHocXmlTag.Entry.name());
                entryNode.setAttribute(AdHocXmlTag.Key.name(), name);
                // A null value in the map throws NullPointerException here. Entries are written in
                // the HashMap's iteration order, which is not stable.
                entryNode.appendChild(xmlValue.getXMLElement( document, locale ));
                retValue.appendChild(entryNode);
            }
        }
        return retValue;
    }

    /**
     * Reads a XML Node generated from createPropertiesElement and creates a Properties Map out of it.
     * @param element Element
     * @return HashMap<String,XMLSerializable> with the decoded data
     */
    public static HashMap<String,XMLSerializable> readPropertiesElement(Element element) {
        NodeList entrys = element.getChildNodes();
        HashMap<String,XMLSerializable> retvalue = new HashMap<String, XMLSerializable>();
        for (int i=0;i<entrys.getLength();i++)  {
            // Every child is cast to Element, so whitespace or other text nodes between entries
            // throw ClassCastException. The input must be unindented, as transform writes it with
            // INDENT "no".
            Element entryElement = (Element)entrys.item(i);
            String key = entryElement.getAttribute(AdHocXmlTag.Key.name());
            // An entry with no child makes this null, and the next line throws
            // NullPointerException. Tag names not matched below are skipped without error, and a
            // repeated key keeps the last value.
            Node xmlValue = entryElement.getFirstChild();
            if (xmlValue.getNodeName().equals(AdHocXmlTag.TableSource.name())) {
                TableSourceVO table = new TableSourceVO();
                table.readXMLElement((Element)xmlValue);
                retvalue.put(key,table);
            } else
            if (xmlValue.getNodeName().equals(AdHocXmlTag.StringValue.name())) {
                retvalue.put(key, new XMLSerializableString(xmlValue.getTextContent()));
            } else
            if (xmlValue.getNodeName().equals(AdHocXmlTag.BooleanValue.name())) {
                retvalue.put(key, new XMLSerializableBoolean(xmlValue.getTextContent()));
            } else
            if (xmlValue.getNodeName().equals(AdHocXmlTag.IntegerValue.name())) {
                retvalue.put(key, new XMLSerializableInteger(xmlValue.getTextContent()));
            } else
            if (xmlValue.getNodeName().equals(AdHocXmlTag.LongValue.name())) {
                retvalue.put(key, new XMLSerializableLong(xmlValue.getTextContent()));
            } else
            if (xmlValue.getNodeName().equals(AdHocXmlTag.ByteArrayValue.name())) {
                byte[] byteValue = decodeStringToArray(xmlValue.getTextContent());
                retvalue.put(key, new XMLSerializableByteArray(byteValue));
                } else
            if (xmlValue.getNodeName().equals(AdHocXmlTag.PropertiesValue.name())) {
                XMLSerializableProperties value = new XMLSerializableProperties(new Properties());
                value.readXMLElement((Element)xmlValue);
                retvalue.put(key,value);
            }
        }
        return retvalue;
    }

    /**
     * Get's a shared DocumentBuilderFactory
     * @return DocumentBuilderFactory
     */
    public static DocumentBuilderFactory getDocumentBuilderFactory() {
        return documentBuilderFactory;
    }

    /**
     * Creates the Blank Document.<br>
     * Note: Only single thread access is allowed.
     * @return Document
     */
    public static Document createBlankDocument() {
        // This uses the one shared DocumentBuilder, which is not thread-safe, so callers must not
        // enter it concurrently.
        return documentBuilder.newDocument();
    }


    /**
     * Transforms a Document to a StreamResult
     * @param document Document to transform
     * @param destination StreamResult the Result Destination
     * @throws TransformerException if the Transformation failed
     */
    public static void transform(Document document, StreamResult destination )
            throws TransformerException
    {
        DOMSource source = new DOMSource( document );
        // A new Transformer is created per call, because one Transformer must not be used by
        // several threads at once.
        Transformer xformer = transformerFactory.newTransformer();
        xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        xformer.setOutputProperty(OutputKeys.INDENT, "no");
        xformer.transform( source, destination );
    }

    /**
     * Map the given page type to the corresponding help type.
     * @param page the page type to map.
     * @return the help type for the page, or null if there is none.
     */
     public static AHHelpProvider.HelpType mapPageToHelpType(PageType page) {
          // A null page throws NullPointerException from the switch.
          switch(page) {
             case Report:
                return AHHelpProvider.HelpType.HELP_REPORT; 
             case Datasource:
                return AHHelpProvider.HelpType.HELP_DATASOURCE;
             case VisualLinking:
                 return AHHelpProvider.HelpType.HELP_VISUALLINKING;
             case DataView:
                 return AHHelpProvider.HelpType.HELP_DATAVIEW;
             case Column:
                 return AHHelpProvider.HelpType.HELP_COLUMN;
             case Filter:
                 return AHHelpProvider.HelpType.HELP_FILTER;
             case Groups:
                 return AHHelpProvider.HelpType.HELP_GROUPS;
             case Summary:
                 return AHHelpProvider.HelpType.HELP_SUMMARY;
             case Chart:
                 return AHHelpProvider.HelpType.HELP_CHART;
             case Crosstab:
                 return AHHelpProvider.HelpType.HELP_CROSSTAB;
             case MailingLabel:
                 return AHHelpProvider.HelpType.HELP_MAILINGLABEL;
             case Document:
                 return AHHelpProvider.HelpType.HELP_DOCUMENT;
             // Page types not listed above have no help type.
             default:
                   return null;
          }
     }

     /**
      * Compare two Strings, that can also be null
      * @param a first String (can be null)
      * @param b second String (can be null)
      * @param caseSensitive if false, the comparison is case insensitive
      * @return negative value if a lower than b, positive value if a is greater than b and 0 if the are equal
      */
     public static int compareStrings(String a, String b, boolean caseSensitive) {
          // Reference equality also covers both being null. Below that, null sorts before any
          // non-null string.
          if(a == b) {
             return 0;
          }
          if(a == null) {
             return -1;
          }
          if(b == null) {
             return 1;
          }
          return caseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b);
     }

     /**
      * Sort the given tables.<br>
      * The order is:<br/>
      * <ol>
      * <li><b>for Oracle DBs:</b> 1: Schema, 2: Catalog, 3: TableName</li>
      * <li><b>Otherwise:</b> 1: Catalog, 2: Schema, 3: TableName</li>
      * </ol>
      * @param list the List to sort.(Sorting is done to the list itself)
      * @param isOracle if Oracle the order changes
      */
     public static void sortTables(final List<TableSourceVO> list, final boolean isOracle) {
          Collections.sort(list, new Comparator<TableSourceVO>() {
             @Override
             public int compare(TableSourceVO a, TableSourceVO b) {
                // Schema and catalog compare case-sensitively, and the table name compares
                // case-insensitively. The list is sorted in place, so it must be modifiable.
                int i;
                if(isOracle) {
                   i = compareStrings(a.getSchema(), b.getSchema(), true);
                   if(i != 0) {
                      return i;
                   }
                   i = compareStrings(a.getCatalog(), b.getCatalog(), true);
                   if(i != 0) {
                      return i;
                   }
                   return compareStrings(a.getName(), b.getName(), false);
                }
                else {
                   i = compareStrings(a.getCatalog(), b.getCatalog(), true);
                   if(i != 0) {
                      return i;
                   }
                   i = compareStrings(a.getSchema(), b.getSchema(), true);
                   if(i != 0) {
                      return i;
                   }
                   return compareStrings(a.getName(), b.getName(), false);
                }
             }
          });
    }

     /**
      * Create an Response object from a stream containing a response xml
      * @param reqInputStream Inputstream
      * @return Response object
      * @throws SAXException if the xml Document can not be parsed
      * @throws IOException if an IO Exception occurs while reading the stream
      * @throws ParserConfigurationException not expected problems for the call
      */
     public static IResponse getResponseFromStream(InputStream reqInputStream) throws SAXException, IOException, ParserConfigurationException {
        IResponse response = new Response();
        // A new DocumentBuilder is created per call, so this does not share the builder used by
        // createBlankDocument.
        Document document = getDocumentBuilderFactory().newDocumentBuilder().parse(reqInputStream);
        response.readXMLElement(document.getDocumentElement());
        return response;
     }

     /**
      * Writes the given request as xml to the output stream.
      * Note: the Stream will not be closed
      * @param request Request to write
      * @param out OutputStream where the result is send to
      * @param locale Locale to use
      * @throws TransformerException if an error occurs writing the stream
      */
     public static void writeRequestToStream(IRequest request, OutputStream out, Locale locale) throws TransformerException {
         Document document = createBlankDocument();
         // This clears the page data on the caller's request object, and the change remains after
         // the call. LoadDump keeps its page data even when its command allows removal.
         if (request.getCommand().canRemovePageData() && request.getCurrentPage() != null && request.getCommand() != AHCommand.LoadDump) {
             request.getCurrentPage().setPageData(null);
         }
         document.appendChild(request.getXMLElement(document, locale));
         // The stream is left open and is not flushed here.
         transform(document, new StreamResult(out));
    }


}
