/*
 * Wraps a list of VOs, which may be null, so that the list can be handled as a single VO: copied,
 * written to and read from XML, compared, and used in diffing. In XML, a VOList element holds one
 * ValueObject wrapper per item, and each wrapper holds that item's own element; readXMLElement
 * rebuilds the items through ModelFactory. getRemovedElements finds old items that no longer have
 * a match here. notifyRemoval drops matching items and passes the removal on to items that are
 * themselves IDiffConsumers. Both use matchesElement, which calls IMatchable.matches when both
 * sides are matchable and otherwise falls back to equals.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.model.diff.IDiffCreator;
import com.inet.adhoc.base.model.diff.IMatchable;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps a list of VOs as a VO.
 * 
 * @param <T> the type
 */
public class VOList<T extends VO> extends VO implements IEmptyCheck, IDiffConsumer, IDiffCreator
{
    /**
     * May be null. The constructor and setter store the caller's list reference without copying
     * it, so notifyRemoval also removes entries from the caller's list.
     */
    private List<T> items;

    /**
     * Creates an empty element.
     */
    public VOList()
    {
        this( null );
    }

    /**
     * @param items the list
     */
    public VOList( List<T> items )
    {
        this.items = items;
    }

    /**
     * @param items set the list
     */
    public void setVOList( List<T> items )
    {
        this.items = items;
    }

    /**
     * @return the list
     */
    public List<T> getVOList()
    {
        return this.items;
    }

    /**
     * @return size of the list
     */
    public int getSize()
    {
        return this.items == null ? 0 : this.items.size();
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public VOList<T> copy()
    {
        VOList<T> voList = new VOList<T>();
        voList.items = AHBaseUtils.copy( items );
        return voList;
    }

    @Override
    public Element getXMLElement( Document doc, Locale loc )
    {
        Element element = doc.createElement( AdHocXmlTag.VOList.name() );
        if( this.items != null )
        {
            for( T t : this.items )
            {
                // Every item must be non-null, because its own element is requested and nested
                // inside the wrapper.
                Element eltElement = doc.createElement( AdHocXmlTag.ValueObject.name() );
                eltElement.appendChild( t.getXMLElement( doc, loc ) );
                element.appendChild( eltElement );
            }
        }
        return element;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void readXMLElement( Element element )
    {
        List<VO> newItems = new ArrayList<VO>();
        NodeList childNodes = element.getChildNodes();
        for( int i = 0; i < childNodes.getLength(); i++ )
        {
            Node item = childNodes.item( i );
            // Only element children are read, so whitespace text between wrappers is ignored; the
            // wrapper's tag name is not checked.
            if( item instanceof Element )
            {
                // each ValueObject wrapper holds the VO as its first child
                VO vo = ModelFactory.readVO( (Element)( item.getFirstChild() ) );
                if( vo != null )
                {
                    newItems.add( vo );
                }
            }
        }
        // If no VO could be read, the current items are kept rather than replaced by an empty
        // list.
        if( !newItems.isEmpty() )
        {
            // The cast goes through List<?> because List<VO> cannot be cast straight to List<T>;
            // the element types are not checked.
            setVOList( (List<T>)(List<?>)newItems );
        }
    }

    @Override
    public List<VO> getReferencedVOs()
    {
        // Returns a new list, so callers can change it without touching items.
        List<VO> list = new ArrayList<VO>();
        if( this.items != null )
        {
            list.addAll( this.items );
        }
        return list;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public List<VO> getRemovedElements( VO oldVO )
    {
        // Returns null, not an empty list, whenever nothing counts as removed, including when the
        // old VO is not a VOList.
        if( !( oldVO instanceof VOList ) )
        {
            return null;
        }
        VOList<VO> oldList = (VOList<VO>)oldVO;
        if( oldList.items == null || oldList.items.size() == 0 )
        {
            return null;
        }
        List<VO> removedElements = new ArrayList<VO>();
        // Once any new item matches, the labeled continue moves on to the next old item. For
        // example, old [a, b, c] against new [a, c] gives [b]. If items is null, every old item
        // counts as removed.
        out: for( VO old : oldList.items )
        {
            if( this.items != null )
            {
                for( VO item : this.items )
                {
                    if( matchesElement( old, item ) )
                    {
                        // still exists
                        continue out;
                    }
                }
            }
            // the old element did not match to any element of the new element
            removedElements.add( old );
        }
        return removedElements.size() > 0 ? removedElements : null;
    }

    @Override
    public List<VO> notifyRemoval( List<? extends VO> removedItems )
    {
        if( this.items == null )
        {
            return null;
        }
        List<VO> removed = new ArrayList<VO>();
        // After a removal, i-- keeps the index on the item that shifted into the freed slot. With
        // [x, y], removing x at i=0 sets i to -1, and the loop then checks y at index 0.
        for( int i = 0; i < this.items.size(); i++ )
        {
            VO item = this.items.get( i );
            // Nested consumers are notified inside the inner loop, once for each removed item that
            // does not match this one. The returned list holds only what nested consumers report,
            // not the items removed here.
            IDiffConsumer diff = item instanceof IDiffConsumer ? (IDiffConsumer)item : null;
            for( VO removedItem : removedItems )
            {
                // remove if equal
                if( matchesElement( removedItem, item ) )
                {
                    this.items.remove( i-- );
                    break; // next element
                }
                else if( diff != null )
                {
                    // check children
                    List<VO> notifyRemoval = diff.notifyRemoval( removedItems );
                    if( notifyRemoval != null )
                    {
                        removed.addAll( notifyRemoval );
                    }
                }
            }
        }
        return removed;
    }

    private boolean matchesElement( VO vo1, VO vo2 )
    {
        // null is not IMatchable, so a null compared with a matchable VO never matches.
        if( ( vo1 instanceof IMatchable ) != ( vo2 instanceof IMatchable ) )
        {
            return false;
        }
        if( vo1 instanceof IMatchable )
        {
            // The first argument decides the match; callers pass the removed or old item first.
            return ( (IMatchable)vo1 ).matches( vo2 );
        }
        else
        {
            // not matchable so we can only compare via equals directly
            if( vo1 == null )
            {
                return vo2 == null;
            }
            return vo1.equals( vo2 );
        }
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof VOList ) )
        {
            return false;
        }
        VOList<?> vo = (VOList<?>)obj;
        // check null
        if( ( vo.items == null && this.items != null ) || ( vo.items != null && this.items == null ) )
        {
            return false;
        }

        if( vo.items == null && this.items == null )
        {
            return true;
        }

        // Items are compared by position, so the same items in a different order are not equal. A
        // null list also differs from an empty one.
        if( this.items.size() != vo.items.size() )
        {
            return false;
        }
        for( int i = 0; i < this.items.size(); i++ )
        {
            VO item = this.items.get( i );
            VO voItem = vo.items.get( i );
            if( item != null )
            {
                if( !item.equals( voItem ) )
                {
                    return false;
                }
            }
            else if( voItem != null )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEmpty()
    {
        // Both a null list and an empty list count as empty here, even though equals tells them
        // apart.
        return this.items == null || this.items.size() == 0;
    }

}
