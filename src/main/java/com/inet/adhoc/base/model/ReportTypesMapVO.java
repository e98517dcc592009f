/*
 * Holds report types grouped by search path and turns them into XML and back. In XML each group is
 * a Key child carrying the escaped path, followed by that group's ReportType children as siblings.
 * Reading rebuilds the groups by adding each ReportType to the most recent Key. The flat list from
 * getReferencedVOs feeds hasLayouts, and isEmpty looks only at the map shape.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * VO for Map of report typs and their reports
 */
public class ReportTypesMapVO extends VO implements IEmptyCheck {

    /**
     * Null until set or read. getXMLElement iterates every value list, so each value is expected
     * to be a non-null list.
     */
    private Map<String, ArrayList<ReportTypeVO>> reportTypesMap; // key: path, value: ArrayList<ReportTypeVO>

    /**
     * Sets the map of the search paths with the related report types.
     * 
     * @param reportTypesMap the map of paths to report types
     */
    public void setReportTypesMap(Map<String, ArrayList<ReportTypeVO>> reportTypesMap) {
        this.reportTypesMap = reportTypesMap;
    }

    /**
     * Returns the map of the search paths with the related report types.
     * 
     * @return Map<String, ArrayList<ReportTypeVO>>
     */
    public Map<String, ArrayList<ReportTypeVO>> getReportTypesMap() {
        return reportTypesMap;
    }

    /**
     * Creates a exact copy of this vo.
     * 
     * @return
     * @see com.inet.adhoc.base.model.VO#copy()
     */
    @Override
    public ReportTypesMapVO copy() {
        ReportTypesMapVO copy = new ReportTypesMapVO();

        if( this.reportTypesMap != null ) {
            // A LinkedHashMap keeps the source's iteration order, so the copy serializes in the
            // same order.
            Map<String, ArrayList<ReportTypeVO>> newMap = new LinkedHashMap<String, ArrayList<ReportTypeVO>>();
            Iterator<Entry<String, ArrayList<ReportTypeVO>>> entries = reportTypesMap.entrySet().iterator();
            while( entries.hasNext() ) {
                Entry<String, ArrayList<ReportTypeVO>> entry = entries.next();
                // Each list is copied through AHBaseUtils.copy so later edits to the copy's lists
                // do not change this instance's lists; the String keys are shared.
                newMap.put( entry.getKey(), (ArrayList<ReportTypeVO>)AHBaseUtils.copy( entry.getValue() ) );
            }
            copy.setReportTypesMap( newMap );
        }
        return copy;
    }

    /**
     * Returns a representation of the vo of the type <code>XMLElement</code>.
     * 
     * @param doc
     * @param locale
     * @return
     * @see com.inet.adhoc.base.model.VO#getXMLElement(org.w3c.dom.Document, java.util.Locale)
     */
    @Override
    public Element getXMLElement(Document doc, Locale locale) {
        Element result = doc.createElement( AdHocXmlTag.ReportTypeMap.name() );

        // A null map produces an empty ReportTypeMap element.
        if( this.reportTypesMap != null ) {
            Iterator<Entry<String, ArrayList<ReportTypeVO>>> entries = this.reportTypesMap.entrySet().iterator();
            while( entries.hasNext() ) {
                Entry<String, ArrayList<ReportTypeVO>> entry = entries.next();
                // Slashes and spaces are escaped for the attribute, so "a/b c" becomes
                // "a--SLASH--b#x20c"; readXMLElement reverses both replacements.
                String path = entry.getKey().replace( "/", "--SLASH--" ).replace( " ", "#x20" );
                ArrayList<ReportTypeVO> repTypes = entry.getValue();
                Element key = doc.createElement( AdHocXmlTag.Key.name() );
                key.setAttribute( AdHocXmlAttribute.path.name(), path );
                result.appendChild( key );
                // Report types are appended as siblings after their Key, not nested inside it, so
                // child order alone records which path each type belongs to.
                for( ReportTypeVO repType: repTypes ) {
                    result.appendChild( repType.getXMLElement( doc, locale ) );
                }
            }
        }
        return result;
    }

    /**
     * Initializes this vo class by <code>XMLElement</code>
     * 
     * @param element
     * @see com.inet.adhoc.base.model.VO#readXMLElement(org.w3c.dom.Element)
     */
    @SuppressWarnings( "null" )
    @Override
    public void readXMLElement(Element element) {
        NodeList list = element.getChildNodes();
        // The map is only replaced when the element has children; an element with no children
        // leaves the current field value as it was.
        if( list.getLength() > 0 ) {
            reportTypesMap = new LinkedHashMap<String, ArrayList<ReportTypeVO>>();
        }
        String path = null;
        ArrayList<ReportTypeVO> repTypes = null;
        for( int i = 0; i < list.getLength(); i++ ) {
            Node sub = list.item( i );
            // Nodes that are neither Key nor ReportType, such as whitespace text, are skipped.
            if( AdHocXmlTag.Key.name().equals( sub.getNodeName() ) ) {
                NamedNodeMap attrMap = sub.getAttributes();
                path = attrMap.getNamedItem( AdHocXmlAttribute.path.name() ).getNodeValue().replace( "--SLASH--", "/" )
                        .replace( "#x20", " " );
                repTypes = new ArrayList<ReportTypeVO>();
                // A repeated path replaces the earlier list, so types read under the first Key
                // with that path are dropped.
                reportTypesMap.put( path, repTypes );
            } else if( AdHocXmlTag.ReportType.name().equals( sub.getNodeName() ) ) {
                ReportTypeVO reportType = new ReportTypeVO();
                reportType.readXMLElement( (Element)sub );
                repTypes.add( reportType );
            }
        }
    }

    /**
     * Returns a list if VOs contained in this VO
     * 
     * @return
     * @see com.inet.adhoc.base.model.VO#getReferencedVOs()
     */
    @Override
    public List<VO> getReferencedVOs() {
        List<VO> result = new ArrayList<VO>();
        if( reportTypesMap != null ) {
            Iterator<ArrayList<ReportTypeVO>> values = reportTypesMap.values().iterator();
            while( values.hasNext() ) {
                ArrayList<ReportTypeVO> valueList = values.next();
                // Lists are concatenated in map iteration order.
                result.addAll( valueList );
            }
        }
        return result;
    }

    /**
     * 
     * Returns whether this map contains basic layouts or not.
     * 
     * @return boolean
     */
    public boolean hasLayouts() {
        // Checks the flattened list and returns true as soon as one ReportTypeVO id resolves to
        // LayoutType.LAYOUT.
        List<VO> allReportTypes = getReferencedVOs();
        if( allReportTypes.size() == 0 ) {
            return false;
        }
        boolean hasLayout = false;
        for( VO vo: allReportTypes ) {
            if( vo instanceof ReportTypeVO
                    && AHConstants.LayoutType.getType( ( (ReportTypeVO)vo ).getId() ) == AHConstants.LayoutType.LAYOUT ) {

                hasLayout = true;
                break;
            }
        }
        if( !hasLayout ) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isEmpty() {
        if( reportTypesMap == null || reportTypesMap.isEmpty() ) {
            return true;
        }
        // A single path whose list is null or empty counts as empty. With two or more paths, the
        // result is false even when every list is empty, e.g. {"a":[], "b":[]}.
        if( reportTypesMap.size() == 1 ) {
            ArrayList<ReportTypeVO> first = reportTypesMap.values().iterator().next();
            if( first == null || first.size() == 0 ) {
                return true;
            }
        }
        return false;
    }
}
