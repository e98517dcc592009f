/*
 * Checks the shared model through a roundTrip helper: it serializes a VO into a DOM, writes it out
 * as bytes, and parses it back with ModelFactory.readVO. Parameter values, data views and filters
 * are checked this way. Other tests check that copies and aliased fields keep equality and hash
 * lookups, that filters produce the expected formula strings, that a disabled column section
 * counts as empty, and that marker widths are rescaled when the layout changes. The two constant
 * fields serve as operands in the joins and filters.
 */
package com.inet.adhoc.base.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.filter.Expr;
import com.inet.adhoc.base.model.filter.ExprValue;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.model.filter.Op;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The base model and its filters as client and server use them: XML round trips, copies, hash collections, filter
 * formulas and column layouts.
 */
public class ModelTest
{
    /**
     * Written as {Customers.City} in the formulas below.
     */
    private static final FieldVO CITY = new FieldVO( "City", "Customers", FieldVO.STRING );

    private static final FieldVO CUSTOMER = new FieldVO( "Customer", "Orders", FieldVO.STRING );

    /** Writes the VO as XML text and reads it back with the ModelFactory, as the protocol does. */
    private static VO roundTrip( VO vo ) throws Exception
    {
        // The element is written to text and parsed again, so both getXMLElement and readVO act on
        // real bytes, not on a shared DOM.
        Document doc = AHBaseUtils.createBlankDocument();
        doc.appendChild( vo.getXMLElement( doc, Locale.ENGLISH ) );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AHBaseUtils.transform( doc, new StreamResult( out ) );
        return ModelFactory.readVO( AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder()
                                               .parse( new ByteArrayInputStream( out.toByteArray() ) ).getDocumentElement() );
    }

    /**
     * Wraps the value in a Parameter with a column name and empty remarks, and returns what the
     * round trip reads back.
     */
    private static Object parameterValueRead( Object value ) throws Exception
    {
        Parameter parameter = new Parameter();
        parameter.setColumnName( "p" );
        parameter.setRemarks( "" );
        parameter.setValue( value );
        return ( (Parameter)roundTrip( parameter ) ).getValue();
    }

    @Test
    public void parameterValuesOfPromptsAreReadBackAndNoOtherClasses() throws Exception
    {
        // deepEquals compares the contents of the Object[] and byte[] values, so arrays count as
        // read back when their elements match.
        for( Object value : new Object[] { "Berlin", 42, 9.5, new BigDecimal( "12.30" ), true, new java.sql.Date( 86400000L ),
                                           new Timestamp( 1000L ), new Object[] { "a", 1L }, new ArrayList<>( Arrays.asList( "a", "b" ) ),
                                           new byte[] { 1, 2 } } )
        {
            assertTrue( String.valueOf( value ), Objects.deepEquals( value, parameterValueRead( value ) ) );
        }
        // A Point is not among the classes the reader restores, so its value comes back as null.
        assertNull( parameterValueRead( new Point( 1, 2 ) ) );
    }

    @Test
    public void equalFieldsAndLinksAreFoundInHashSets()
    {
        // A copy with a different alias must still equal the original, and hash to the same set
        // bucket.
        FieldVO aliased = CITY.copy();
        aliased.setAlias( "Town" );
        assertEquals( CITY, aliased );
        assertTrue( new HashSet<>( Arrays.asList( CITY ) ).contains( aliased ) );
        JoinVO join = new JoinVO( CITY, CUSTOMER, JoinVO.JOINTYPE_INNER, JoinVO.JOINOP_EQUALS );
        // The link of a copied join must equal the original link and be found in a hash set of the
        // original links.
        Link copied = join.copy().getLinks()[0];
        assertEquals( join.getLinks()[0], copied );
        assertTrue( new HashSet<>( Arrays.asList( join.getLinks() ) ).contains( copied ) );
    }

    @Test
    public void copiesKeepWhatWasRead() throws Exception
    {
        // The error message must survive copy.
        assertEquals( "failed", ( (RefreshResultVO)new RefreshResultVO( null, null, "failed" ).copy() ).getErrorMessage() );
        // Builds a DataView element by hand, so the display name comes only from what readVO read;
        // copy and round trip must keep it.
        Element element = AHBaseUtils.createBlankDocument().createElement( AdHocXmlTag.DataView.name() );
        element.setAttribute( AdHocXmlAttribute.name.name(), "CustomerOrders" );
        element.setAttribute( AdHocXmlAttribute.displayname.name(), "Customer orders" );
        DataViewVO view = (DataViewVO)ModelFactory.readVO( element );
        assertEquals( "Customer orders", ( (DataViewVO)roundTrip( view.copy() ) ).getDisplayName( Locale.ENGLISH ) );
        // The test expects ORDERS, the last part of the path, as the command's alias and checks
        // that copy keeps it.
        TableSourceVO command = TableSourceVO.getInstance( new TableSourceVO( TableSourceVO.TABLE, "Sample",
                                                                               new DatabaseEntryPath( null, "PUBLIC", "ORDERS" ) ),
                                                           TableSourceVO.COMMAND );
        assertEquals( "ORDERS", command.copy().getAlias() );
        FilterVO filter = new FilterVO();
        Expr and = new Expr( CITY, Op.OP_EQUAL, new ExprValue( "Berlin" ) );
        // Sets the concatenation operator of the first expression; the formula compared after the
        // round trip and the copy must show it unchanged.
        and.setConcatOp( 1 );
        filter.add( and );
        filter.add( new Expr( CITY, Op.OP_EQUAL, new ExprValue( "London" ) ) );
        assertEquals( filter.toFormulaString(), ( (FilterVO)roundTrip( filter ) ).copy().toFormulaString() );
    }

    @Test
    public void filterFormulas() throws Exception
    {
        FilterVO filter = new FilterVO();
        filter.add( new Expr( CITY, Op.OP_NULL, new ExprValue() ) );
        // The null test also matches an empty string.
        assertEquals( "(isnull ({Customers.City}) or {Customers.City} = \"\")", filter.toFormulaString() );
        filter.add( new Expr( CUSTOMER, Op.OP_ENDS_WITH, new ExprValue( "son" ) ) );
        // The last match must start at 1 + |length - 3|: for "Johnson", 1 + (7 - 3) = 5, where
        // "son" begins.
        String endsWith = "instrrev({Orders.Customer}, \"son\") = 1 + abs( length( {Orders.Customer} ) - length( \"son\") )";
        // With no concatenation operator set, the two expressions are joined with "and".
        assertEquals( "(isnull ({Customers.City}) or {Customers.City} = \"\") and " + endsWith, filter.toFormulaString() );
        assertEquals( filter.toFormulaString(), ( (FilterVO)roundTrip( filter ) ).toFormulaString() );
        // An expression without a value must not equal one with a value, checked in both
        // directions.
        Expr empty = new Expr( CITY, Op.OP_EQUAL, new ExprValue() );
        assertFalse( empty.equals( new Expr( CITY, Op.OP_EQUAL, new ExprValue( "Berlin" ) ) ) );
        assertFalse( new Expr( CITY, Op.OP_EQUAL, new ExprValue( "Berlin" ) ).equals( empty ) );
    }

    @Test
    public void emptyColumnSection()
    {
        ColumnVO columns = new ColumnVO();
        columns.setColumnListEnabled( false );
        // A section whose column list is disabled counts as empty.
        assertTrue( columns.isEmpty() );
    }

    @Test
    public void markerWidthsFillThePageBetweenTheMargins()
    {
        // The two widths add up to 10000, which is 11000 minus 500 and 500.
        LayoutVO layout = new LayoutVO( 11000, 500, 500, 75, 75, 75 );
        layout.setMarkerAsWidth( Arrays.asList( 4000, 6000 ) );
        assertEquals( Arrays.asList( 4000, 6000 ), layout.getMarkerWidth() );
        LayoutVO wider = new LayoutVO( 11000, 1000, 500, 75, 75, 75 );
        layout.changeLayout( wider );
        // The expected values scale both widths by 9500 / 10000, giving 3800 and 5700; the single
        // position 4800 is 1000 + 3800.
        assertEquals( Arrays.asList( 4800 ), layout.getListOfPositions() );
        assertEquals( Arrays.asList( 3800, 5700 ), layout.getMarkerWidth() );
    }
}
