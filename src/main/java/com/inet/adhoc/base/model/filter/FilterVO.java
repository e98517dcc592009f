/*
 * Holds a filter as a list of groups, where each group collects the expressions on one field,
 * matched by full name, and renders the whole filter as one formula. add keeps OR-joined
 * expressions ahead of the first AND-joined one in a group. toFormulaString writes each group's OR
 * part, bracketed when it has more than one expression, followed by its AND part, joins groups
 * with AND, and caches the result in formula. add, readXMLElement and any removal in notifyRemoval
 * clear that cache; changes made directly on the list returned by getFilter do not. XML stores
 * both the formula text and the expression lists, but reading uses only the lists.
 */
package com.inet.adhoc.base.model.filter;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.IEmptyCheck;
import com.inet.adhoc.base.model.ModelFactory;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A list of conjunction expressions.
 * 
 */
public class FilterVO extends VO implements IEmptyCheck, IDiffConsumer
{

    /**
     * Outer list with one inner list per field; the field of each inner list's first expression
     * identifies the group.
     */
    private VOList<VOList<Expr>> filter;
    /**
     * Cached result of toFormulaString; null means the formula must be rebuilt.
     */
    private String formula;

    /**
     * Creates a FilterVO with empty predicates.
     */
    public FilterVO()
    {
        this.filter = new VOList<VOList<Expr>>();
        filter.setVOList( new ArrayList<VOList<Expr>>() );
    }

    /**
     * @return the filter
     */
    public VOList<VOList<Expr>> getFilter()
    {
        return this.filter;
    }

    /**
     * Adds filter to the collection. Filter with same field are grouped.
     * 
     * @param expr the expression which should be added
     * @return boolean true if the predicate list is modified by this operation.
     */
    public boolean add( Expr expr )
    {
        if( expr == null )
        {
            throw new IllegalArgumentException( "null argument expr" );
        }
        // Clears the cached formula before the groups change.
        formula = null;
        VOList<Expr> fieldGroup = findGroup( expr );
        if( fieldGroup != null )
        {
            List<Expr> group = fieldGroup.getVOList();
            // AND expressions always go to the end of their group.
            if( expr.getConcatOp() == 1 )
            {
                return group.add( expr );
            }
            else
            {
                // find first element where concat op is not 0
                for( int i = 0; i < group.size(); i++ )
                {
                    Expr prev = group.get( i );
                    if( prev.getConcatOp() != 0 )
                    {
                        // Keeps OR expressions ahead of AND ones: a group [a(OR), b(AND)] plus
                        // c(OR) becomes [a, c, b].
                        group.add( i, expr ); // will shift other elements
                        return true;
                    }
                }
                // add at end
                return group.add( expr );
            }
        }
        else
        {
            VOList<Expr> newGroup = new VOList<Expr>();
            newGroup.setVOList( new ArrayList<Expr>() );
            newGroup.getVOList().add( expr );
            return filter.getVOList().add( newGroup );
        }
    }

    private VOList<Expr> findGroup( Expr expr )
    {
        if( filter.getSize() > 0 )
        {
            for( VOList<Expr> list : filter.getVOList() )
            {
                if( !list.getVOList().isEmpty() )
                {
                    // Compares full field names against the first expression of each group; the
                    // new expression's field must be non-null.
                    if( list.getVOList().get( 0 ).getField().getFullName().equals( expr.getField().getFullName() ) )
                    {
                        return list;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Number of filter.
     * 
     * @return int the size of the filter list.
     */
    public int getSize()
    {
        // Counts expressions, not groups: two groups of 2 and 3 expressions give 5.
        int result = 0;
        if( filter != null && filter.getSize() > 0 )
        {
            for( VOList<Expr> list : filter.getVOList() )
            {
                result += list.getSize();
            }
        }
        return result;
    }

    /**
     * Returns the filter definition as formula string.
     * 
     * @return String the filter definition as formula string
     */
    public String toFormulaString()
    {
        if( formula != null )
        {
            return formula;
        }
        if( filter == null || filter.getSize() == 0 )
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        List<VOList<Expr>> list = filter.getVOList();
        for( int i = 0; i < list.size(); i++ )
        {
            boolean add = false;
            // Each group after the first is joined to the preceding text with AND, as long as
            // earlier text was actually appended.
            if( i > 0 )
            {
                add = true;
            }
            VOList<Expr> filter = list.get( i );

            // Splits the group by concatOp so its OR part can be written before its AND part.
            List<Expr> or = filterByConcatOp( filter, 0 );
            List<Expr> and = filterByConcatOp( filter, 1 );

            // add OR expressions
            add = appendGroup( sb, or, true, add );
            // add AND expressions
            add = appendGroup( sb, and, false, add );

        }
        this.formula = sb.toString();
        return formula;
    }

    /**
     * Appends one part of a group and returns whether later parts need a leading AND: add is
     * returned unchanged for an empty list, otherwise true. Only OR lists with more than one
     * expression are bracketed, since an AND chain needs no brackets next to the AND that joins
     * the parts. Example: OR expressions a and b with AND expression c give (a OR b) AND c.
     */
    private boolean appendGroup( StringBuilder sb, List<Expr> list, boolean isOr, boolean add )
    {
        if( list.size() == 0 )
        {
            return add;
        }
        if( add )
        {
            sb.append( ' ' ).append( Op.OP_AND.eval() ).append( ' ' );
        }
        boolean bracket = list.size() > 1 && isOr;
        if( bracket )
        {
            sb.append( "(" );
        }
        for( int j = 0; j < list.size(); j++ )
        {
            Expr expr = list.get( j );
            if( j > 0 )
            {
                sb.append( ' ' ).append( isOr ? Op.OP_OR.eval() : Op.OP_AND.eval() ).append( ' ' );
            }
            sb.append( expr.eval() );
        }
        if( bracket )
        {
            sb.append( ")" );
        }
        return true;
    }

    private List<Expr> filterByConcatOp( VOList<Expr> filter, int op )
    {
        List<Expr> exprList = filter.getVOList();

        // An empty group is returned as it is; callers only read it.
        if( exprList.size() == 0 )
        {
            return exprList;
        }

        List<Expr> result = new ArrayList<Expr>();
        for( Expr expr : exprList )
        {
            if( expr.getConcatOp() == op )
            {
                result.add( expr );
            }
        }
        return result;
    }


    @Override
    public FilterVO copy()
    {
        FilterVO filterNew = new FilterVO();
        if( formula != null )
        {
            filterNew.formula = formula;
        }

        // Copies each expression, so changing the copy does not affect this filter's expressions;
        // the cached formula is shared as a string.
        if( filter.getSize() != 0 )
        {
            for( VOList<Expr> list : filter.getVOList() )
            {
                List<Expr> copy = new ArrayList<Expr>();
                for( Expr expr : list.getVOList() )
                {
                    copy.add( expr.copy() );
                }
                VOList<Expr> newList = new VOList<Expr>();
                newList.setVOList( copy );
                filterNew.filter.getVOList().add( newList );
            }
        }
        return filterNew;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof FilterVO ) )
        {
            return false;
        }
        FilterVO filter2 = (FilterVO)obj;
        // Compares only the expression lists, not the cached formula.
        return filter.equals( filter2.getFilter() );
    }


    @Override
    public Element getXMLElement( Document doc, Locale loc )
    {
        // This local element shadows the field, so the expression lists are reached as this.filter
        // below.
        Element filter = doc.createElement( AdHocXmlTag.Filter.name() );
        // the data of the filter
        filter.appendChild( doc.createCDATASection( toFormulaString() ) );
        // all selected fields
        filter.appendChild( this.filter.getXMLElement( doc, loc ) );
        return filter;
    }

    @Override
    public void readXMLElement( Element element )
    {
        NodeList childNodes = element.getChildNodes();
        // the formula String is built again from the expressions
        formula = null;
        for( int i = 0; i < childNodes.getLength(); i++ )
        {
            Node item = childNodes.item( i );
            if( item instanceof Element )
            {
                VO readVO = ModelFactory.readVO( (Element)item );
                // Only a VOList child replaces the groups. The formula CDATA is not an Element and
                // is skipped, so the formula is rebuilt on the next toFormulaString call.
                if( readVO instanceof VOList )
                {
                    @SuppressWarnings( "unchecked" )
                    VOList<VOList<Expr>> elementFilter = (VOList<VOList<Expr>>)readVO;
                    filter = elementFilter;
                }
            }
        }
    }

    @Override
    public List<VO> getReferencedVOs()
    {
        List<VO> fields = new ArrayList<VO>();
        if( filter.getSize() > 0 )
        {
            for( VOList<Expr> list : filter.getVOList() )
            {
                List<Expr> exprList = list.getVOList();
                for( Expr expr : exprList )
                {
                    fields.add( expr.getField() );
                }
            }
        }
        return fields;
    }

    @Override
    public List<VO> notifyRemoval( List<? extends VO> removedItems )
    {
        // Returns null here and also after any removals.
        if( filter == null || filter.getSize() == 0 )
        {
            return null;
        }
        for( VO removedItem : removedItems )
        {
            if( !( removedItem instanceof FieldVO ) )
            {
                continue;
            }
            FieldVO field = (FieldVO)removedItem;
            for( int i = 0; i < filter.getSize(); i++ )
            {
                VOList<Expr> exprList = filter.getVOList().get( i );
                List<Expr> list = exprList.getVOList();
                if( list == null || list.size() == 0 )
                {
                    continue;
                }
                for( int j = 0; j < list.size(); j++ )
                {
                    Expr expr = list.get( j );
                    // j-- keeps the index on the element that moved into the removed slot.
                    if( field.matches( expr.getField() ) )
                    {
                        list.remove( j-- );
                        formula = null;
                    }
                }
                // Groups left without expressions are dropped, and i-- re-checks the group that
                // moved into their place.
                if( list.size() == 0 )
                {
                    // remove the list
                    filter.getVOList().remove( i-- );
                }
            }
        }
        return null;
    }

    @Override
    public boolean isEmpty()
    {
        return filter == null || filter.isEmpty();
    }
}
