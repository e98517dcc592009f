package com.inet.adhoc.client.page;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.client.AHClientUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;

/**
 * A list component to show {@link FieldVO} elements and to support drag and drop to {@link PageTable}.
 * <P>
 * A List cell renderer is responsible to show the field in an appropriate way.
 *
 * @see FieldTarget
 */
public class FieldList extends JList
{
    /*
     * field targets which are notified on double click
     */
    private List<FieldTarget> listeners;

    /**
     * Flag if Aliases should be shown. 
     */
    private boolean showAliases;

    /**
     * Create a new instance of {@link FieldList}.
     */
    public FieldList()
    {
        super();
        listeners = new ArrayList<FieldTarget>();
        showAliases = false;
        setupList();
    }


    /**
     * setup the list
     */
    private void setupList()
    {
        // list attributes
        setBackground( Color.WHITE );
        setCellRenderer( new FieldCellRenderer() );
        setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        setDragEnabled( true );

        setTransferHandler( new TransferHandler()
        {
            @Override
            protected Transferable createTransferable( JComponent c )
            {
                return new DnDUtils.ObjectTransfarable( c );
            }
        } );

        final DragSource dragSource = new DragSource();
        // Drags start only over a FieldVO, so table source header rows cannot be dragged.
        // ACTION_LINK is the action PageTable's drop target is created with.
        dragSource.createDefaultDragGestureRecognizer( this, DnDConstants.ACTION_LINK, new DragGestureListener()
        {
            @Override
            public void dragGestureRecognized( DragGestureEvent e )
            {
                int index = locationToIndex( e.getDragOrigin() );
                if( index != -1 )
                {
                    Object selectedValue = getModel().getElementAt( index );
                    if( selectedValue instanceof FieldVO )
                    {
                        // initiate drag
                        dragSource.startDrag( e, null, new DnDUtils.ObjectTransfarable( FieldList.this ), null );
                    }
                }
            }
        } );
        dragSource.addDragSourceListener( new DragSourceAdapter()
        {
            @Override
            public void dragDropEnd( DragSourceDropEvent dsde )
            {
                // The selection is cleared only once the drag has ended, after a drop target has
                // read the selected value.
                clearSelection();
            }
        } );

        addMouseListener( new MouseAdapter()
        {
            //clear selection after drag will startd
            @Override
            public void mouseReleased( MouseEvent event )
            {
                clearSelection();
            }

            // On double click, the field is passed to all registered targets
            @Override
            public void mouseClicked( MouseEvent event )
            {
                // The field comes from the click point, not the selection, because mouseReleased
                // has already cleared the selection when the click event arrives.
                if( event.getClickCount() > 1 && SwingUtilities.isLeftMouseButton( event ) )
                {
                    Object selected = null;
                    int index = locationToIndex( event.getPoint() );
                    if( index != -1 )
                    {
                        selected = getModel().getElementAt( index );
                    }
                    if( selected instanceof FieldVO )
                    {
                        FieldVO field = (FieldVO)selected;
                        for( FieldTarget fieldTarget : listeners )
                        {
                            fieldTarget.addField( field );
                        }
                    }
                }
            }
        } );
    }

    @Override
    public int locationToIndex( Point location )
    {
        int index = super.locationToIndex( location );
        // JList maps a point below the last cell to the last index, so only that index is checked
        // again; clicks and drags in the empty area under the list then hit no row and get -1.
        if( index >= 0 && index == getModel().getSize() - 1 )
        {
            // a point outside of the last cell does not belong to the last cell
            Rectangle cellBounds = getCellBounds( index, index );
            if( cellBounds != null && !cellBounds.contains( location ) )
            {
                index = -1;
            }
        }
        return index;
    }

    /**
     * Attach a {@link FieldTarget}. The {@link FieldTarget#addField(FieldVO)} is called, if an
     * element in the list is double clicked.
     * 
     * @param target the {@link FieldTarget} to add
     */
    public void addListener( FieldTarget target )
    {
        // Null targets are ignored; a target added twice receives every double-clicked field
        // twice.
        if( target != null )
        {
            listeners.add( target );
        }
    }

    /**
     * Cell renderer for list items
     * 
     * @see FieldList
     * 
     */
    private class FieldCellRenderer extends DefaultListCellRenderer
    {
        /**
         * Same insets as selectedBorder, so the text does not shift when a cell is selected.
         */
        private Border plainBorder = BorderFactory.createEmptyBorder( 0, 2, 0, 2 );

        private Border selectedBorder = new Border()
        {
            @Override
            public boolean isBorderOpaque()
            {
                return true;
            }

            @Override
            public Insets getBorderInsets( Component c )
            {
                return new Insets( 0, 2, 0, 2 );
            }

            @Override
            public void paintBorder( Component c, Graphics g, int x, int y, int w, int h )
            {
                g.setColor( c.getForeground() );
                // Both frames begin 22 pixels in from the left edge and leave that strip unframed;
                // the second sits one pixel further inside, giving a two-pixel outline.
                g.drawRoundRect( x + 22 + 1, y, w - 22 - 4, h - 1, 4, 4 );
                g.drawRoundRect( x + 22 + 2, y + 1, w - 22 - 6, h - 3, 4, 4 );
            }
        };

        /**
         * Constructor
         */
        private FieldCellRenderer()
        {
            super();
            setIconTextGap( 10 );
        }

        /**
         * Return the renderer component.
         * 
         * @param list The JList we're painting.
         * @param value The value returned by list.getModel().getElementAt(index).
         * @param index The cells index.
         * @param isSelected True if the specified cell was selected.
         * @param cellHasFocus True if the specified cell has the focus.
         * @return The component used for drawing the specified cell.
         */
        @Override
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
                                                       boolean cellHasFocus )
        {
            // isSelected and cellHasFocus are passed as false, so the default selection colors and
            // focus border never show; selection is drawn by selectedBorder alone.
            DefaultListCellRenderer c = (DefaultListCellRenderer)super.getListCellRendererComponent( list, value,
                                                                                                     index, false,
                                                                                                     false );
            if( value instanceof FieldVO )
            {
                c.setHorizontalAlignment( SwingConstants.LEFT );
                c.setHorizontalTextPosition( SwingConstants.RIGHT );
                c.setFont( getFont().deriveFont( Font.PLAIN ) );
                FieldVO field = (FieldVO)value;
                c.setBorder( isSelected ? selectedBorder : plainBorder );
                // show the alias unless it is missing or, without forced aliases, equal to the name
                c.setText( field.getAlias() == null || ( !showAliases && field.getAlias().equals( field.getName() ) )
                                ? field.getName() : field.getAlias() );
                c.setIcon( AHClientUtils.getIcon( field ) );
            }
            else
            {
                // Elements other than FieldVO are the table source headers added by setFields;
                // they are centered and bold, with the text the default renderer gives them.
                c.setHorizontalAlignment( SwingConstants.CENTER );
                c.setFont( getFont().deriveFont( Font.BOLD ) );
                c.setBorder( plainBorder );
            }
            return c;
        }
    }

    /**
     * Set the fields of the fieldList. If flat is false all fields are shown in a table source dependent way.
     * 
     * @param fields the fields to show
     * @param flat if <code>true</code> no source dependent order will be applied
     * @see #setListData(Vector)
     */
    public void setFields( FieldVO[] fields, boolean flat )
    {
        // fields must not be null. Empty or flat input is shown as given; otherwise the caller's
        // array is sorted in place.
        if( fields.length > 0 && !flat )
        {
            //-- sort fields by table source
            sortByTableSource( fields );
            //-- produce the output vactor
            Vector fieldList = new Vector();
            // Starting from the empty string, fields with a null or empty table source get no
            // header when they come first. Example: sources B, null, A become A, fA, B, fB, "",
            // fNull.
            String prevTableSource = "";
            for( FieldVO field : fields )
            {
                String tableSource = field.getTableSourceName() == null ? "" : field.getTableSourceName();
                if( !tableSource.equals( prevTableSource ) )
                {
                    fieldList.add( tableSource );
                    prevTableSource = tableSource;
                }
                fieldList.add( field );
            }
            setListData( fieldList );
        }
        else
        {
            setListData( fields );
        }
    }

    private void sortByTableSource( FieldVO[] fields )
    {
        // Arrays.sort on objects is stable, so fields keep their given order within one table
        // source.
        Arrays.sort( fields, new Comparator()
        {

            /**
             * Compares the table source names; fields without a table source are sorted last.
             */
            public int compareTableSource( FieldVO field1, FieldVO field2 )
            {
                String s1 = field1.getTableSourceName();
                String s2 = field2.getTableSourceName();
                if( s1 == null )
                {
                    return s2 == null ? 0 : 1;
                }
                // String.compareTo is case-sensitive, e.g. "Zeta" sorts before "alpha".
                return s2 == null ? -1 : s1.compareTo( s2 );
            }

            @Override
            public int compare( Object o1, Object o2 )
            {
                return compareTableSource( (FieldVO)o1, (FieldVO)o2 );
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension pPref = super.getPreferredSize();
        // The width is fixed at 200 pixels whatever the content; only the height comes from the
        // superclass.
        pPref.width = 200;
        return pPref;
    }

    /**
     * Set the show alias flag. 
     * @param showAlias If true shows the alias name, else the name.
     */
    public void setShowAliases( boolean showAlias )
    {
        // Nothing is repainted here; the new setting shows on the next rendering of the cells.
        this.showAliases = showAlias;
    }

}
