/*
 * Shows one table source as a framed, movable and resizable box inside its parent layout: a
 * painted title bar with an icon, the alias and a close box, above a scrolling list of the
 * source's fields. Dragging a field row onto another box's list creates or extends a join. The
 * dragged list is passed through the parent's "KEY_DRAG_SOURCE_LIST" client property, which is set
 * when a drag starts and cleared when it ends. Mouse handlers on the scroll pane use getPointState
 * to pick a resize or move mode when the button is pressed, and mouseDragged applies that mode to
 * the bounds. A click on the close box runs removeFromParent, and sortFields reorders the field
 * list and can restore the earlier order.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.Link;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.client.AHClientUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.MouseInputListener;

/**
 * Class that extends {@link javax.swing.JScrollPane} and
 * should be in instance only inside a {@link com.inet.adhoc.client.page.VLComponent}.
 */
public class TSComponent extends JScrollPane implements MouseInputListener
{
    /**
     * Height of the title strip. It is the top border inset, the band where getPointState returns
     * the move state, the band that gets a tooltip, and the smallest height a resize may leave.
     * When moving, x and y are capped at the parent's size minus this value, so part of the box
     * stays inside the parent.
     */
    public static final int TITLE_H = 20;
    /**
     * Supplies the joins, the datasource colors, the z-order and the client property used during
     * drags; the constructor requires it to be non-null.
     */
    private VLComponent visualLayout; // the parent

    /**
     * Never null. Both the constructor and setTableSourceVO reject null. The list model reads it
     * again on every call, so the model never holds a snapshot of it.
     */
    private TableSourceVO tableSource; // vo
    private JList fieldList;

    /**
     * Mode saved on mouse press: 0 to 7 are the resize edges clockwise from north-west, 8 is move,
     * and -1 means none. mouseReleased sets it back to -1 so later drags do nothing.
     */
    private int resizeState = -1;
    /**
     * dragStart is the press point in this component's coordinates, and dragOrigin is this
     * component's location in the parent at press time. Only the move branch of mouseDragged reads
     * them.
     */
    private Point dragStart, dragOrigin;
    /**
     * Kept up to date by mouseMoved and mouseExited, and read by paintBorder to draw the close
     * cross white or dark gray.
     */
    private boolean closeHovered; // true if mouse is on close box region
    /**
     * Guards sortFields, so a second sort call cannot replace the saved original order with an
     * order that is already sorted.
     */
    private boolean sortedFields;

    /**
     * Paints the whole frame around the list. The insets keep TITLE_H pixels at the top and 5
     * pixels on each other side, which places the viewport below the title strip.
     */
    private Border frameBorder = new Border()
    {
        public Insets getBorderInsets( Component c )
        {
            return new Insets( TITLE_H, 5, 5, 5 );
        }

        public boolean isBorderOpaque()
        {
            return false;
        }

        public void paintBorder( Component c, Graphics gr, int x, int y, int width, int height )
        {
            Graphics2D g = (Graphics2D)gr;

            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            // border region

            Insets insets = getBorderInsets( TSComponent.this );
            // Rounded outline with corner arcs of 15. The width and height are reduced by one so
            // the shape ends on the last pixel row and column inside the component.
            RoundRectangle2D.Double outer = new RoundRectangle2D.Double( x, y, width - 1, height - 1, 15, 15 );
            Color baseColor = new Color( 100, 100, 100, 200 );

            // gradient only in the title region
            Area titleArea = new Area( outer );
            // Removing everything below the top inset leaves only the rounded top strip, TITLE_H
            // pixels tall, which gets the gradient.
            titleArea.subtract( new Area( new Rectangle( x, y + insets.top, width, height - insets.top ) ) );
            fillGradient( g, titleArea, baseColor );

            // the remaining border around the list is filled with the base color
            g.setColor( baseColor );

            // The outline minus the title strip minus the viewport rectangle leaves a 5 pixel band
            // on the left, right and bottom, filled with the solid base color.
            Area inBorder = new Area( outer );
            inBorder.subtract( titleArea );
            inBorder.subtract( new Area( new Rectangle( x + insets.left, y + insets.top, width - insets.left - insets.right, height
                - insets.top
                - insets.bottom ) ) );

            g.fill( inBorder );

            // draw the icon and title in the border

            int iconX = x + 6;
            int iconY = y + 2;
            // The icon depends on the source type and is tinted with the datasource's color when
            // the parent maps one for this VO's datasource; otherwise it is drawn as is.
            Icon icon = AHClientUtils.getTSIcon( tableSource.getType() );
            Color dsColor = visualLayout.getDSColors().get( getTableSourceVO().getDatasource() );
            if( dsColor != null )
            {
                icon = AHClientUtils.getColoredIcon( icon, dsColor, false );
            }

            paintIcon( icon, c, g, iconX, iconY );

            // paint close box on the right side and draw title in available space

            Rectangle close = getCloseArea();
            g.setColor( Color.WHITE );
            final Font titleFont = new Font( "Dialog", Font.BOLD, 12 );
            g.setFont( titleFont );
            FontMetrics metrics = g.getFontMetrics( titleFont );
            // Example with x 0, an icon 16 wide, width 200 and the 10 pixel close box: titleX = 0
            // + 5 + 16 + 5 = 26, and space = 200 - 26 - 10 - 5 - 5 = 154 pixels left for the
            // alias.
            int titleX = x + insets.left + icon.getIconWidth() + 5;
            int titleY = 15;
            int space = width - titleX - close.width - insets.right - 5;
            // The result goes to paintTitle, which draws any trailing "..." in plain weight after
            // the bold text.
            String title = AHClientUtils.clipString( tableSource.getAlias(), space, metrics, true );
            paintTitle( title, c, g, titleX, titleY );

            // The two lines form an X inside the close rectangle, inset by one pixel at the start
            // and two at the end.
            int spacing = 1;
            g.setColor( closeHovered ? Color.WHITE : Color.DARK_GRAY );
            g.drawLine( close.x + spacing, close.y + spacing, close.x + close.width - spacing * 2, close.y
                + close.height
                - spacing * 2 );
            g.drawLine( close.x + spacing, close.y + close.height - spacing * 2, close.x + close.width - spacing * 2, close.y
                + spacing );
        }
    };

    /**
     * Shows each field's display name with its icon. The name is bold when any link of any join
     * refers to the field. Selected rows get a drawn outline instead of the default selection
     * colors, because super is always called with selected and focus set to false.
     */
    private ListCellRenderer fieldRenderer = new DefaultListCellRenderer()
    {
        private Border emptyBorder = BorderFactory.createEmptyBorder( 0, 2, 0, 2 );
        // Two nested rounded rectangles that start 22 pixels right of the cell's left edge, so the
        // icon stays outside the outline. The insets match emptyBorder, so a row keeps its width
        // when it is selected.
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

            public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
            {
                g.setColor( c.getForeground() );
                g.drawRoundRect( x + 22 + 1, y, width - 22 - 2, height - 1, 4, 4 );
                g.drawRoundRect( x + 22 + 2, y + 1, width - 22 - 4, height - 3, 4, 4 );
            }
        };

        {
            // Instance initializer for the anonymous renderer: puts 10 pixels between the field
            // icon and its name.
            setIconTextGap( 10 );
        }

        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
                                                       boolean cellHasFocus )
        {
            FieldVO f = (FieldVO)value;
            DefaultListCellRenderer r = (DefaultListCellRenderer)super.getListCellRendererComponent( list, value, index,
                                                                                                     false, false );
            r.setBorder( isSelected ? selectedBorder : emptyBorder );
            r.setText( f.getDisplayName( true ) );

            // check if the field is part of a join

            boolean isJoined = false;
            // The break leaves only the inner loop, so the rest of the joins are still scanned.
            // Once set, the flag stays true, so the result is the same.
            for( JoinVO join : visualLayout.getJoins() )
            {
                for( Link link : join.getLinks() )
                {
                    if( f.equals( link.getFirstField() ) || f.equals( link.getSecondField() ) )
                    {
                        isJoined = true;
                        break;
                    }
                }
            }

            // DefaultListCellRenderer resets the font to the list's font on every call, so the
            // bold or plain style is derived from that font each time and never builds up across
            // rows.
            r.setFont( r.getFont().deriveFont( isJoined ? Font.BOLD : Font.PLAIN ) );
            // Calls setIcon on the renderer itself, which is the same object as r.
            setIcon( AHClientUtils.getIcon( f ) );

            return r;
        }
    };

    /**
     * Creates a new visual container for a {@link TableSourceVO}.
     * @param parent the parent.
     * @param tsVO the vo.
     */
    public TSComponent( VLComponent parent, TableSourceVO tsVO )
    {
        // There is no horizontal scrollbar, so long field names are cut off at the right edge. The
        // list's own tooltip shows those names in full.
        super( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        if( parent == null || tsVO == null )
        {
            throw new IllegalArgumentException( parent == null ? "'parent' is null" : "TablesourceVO is null" );
        }

        this.visualLayout = parent;
        this.tableSource = tsVO;
        setOpaque( false );
        // A non-null tooltip text registers the component with the tooltip manager, so
        // getToolTipText(MouseEvent) below is asked on each hover even though the text is empty.
        setToolTipText( "" );
        buildList();
    }

    /**
     * Within the title region returns super's text as HTML or, if there is none, the
     * name and datasource of the {@link TableSourceVO}. Elsewhere returns null.
     * @see JComponent#getToolTipText()
     */
    @Override
    public String getToolTipText( MouseEvent me )
    {
        // Only the title strip gets a tooltip. Below it this returns null, and the list supplies
        // its own tooltips.
        if( me.getPoint().y <= TITLE_H )
        {
            String caption = super.getToolTipText();
            // With the empty text set in the constructor, the default is "name (datasource)". Text
            // set later by a caller is turned into HTML, with each newline becoming a line break.
            if( caption == null || caption.length() == 0 )
            {
                caption = tableSource.getName() + " (" + tableSource.getDatasource() + ")";
            }
            else
            {
                caption = "<html>" + caption.replace( "\n", "<br>" );
            }
            return caption;
        }

        return null;
    }

    /**
     * Called once from the constructor. It builds the list, wires the drag and drop used for
     * joins, installs the list as the viewport view with the frame border, and registers the mouse
     * handlers. setTableSourceVO later replaces only the model.
     */
    private void buildList()
    {
        // list

        fieldList = new JList( createFieldModel() )
        {
            /**
             * @see javax.swing.JComponent#processKeyEvent(java.awt.event.KeyEvent)
             */
            protected void processKeyEvent( KeyEvent ke )
            {
                // ignore the up and down keys
                if( ke.getKeyCode() == KeyEvent.VK_UP || ke.getKeyCode() == KeyEvent.VK_DOWN )
                {
                    // Consuming the up and down keys stops keyboard selection changes. Selection
                    // here only marks the rows involved in a drag and drop, and it is cleared on
                    // release.
                    ke.consume(); // skip
                }
                else
                {
                    super.processKeyEvent( ke );
                }
            }

            /**
             * @see javax.swing.JList#getToolTipText(java.awt.event.MouseEvent)
             */
            public String getToolTipText( MouseEvent event )
            {
                // A tooltip appears only for a row whose rendered width is larger than the visible
                // width of the list, meaning its text is cut off. Otherwise it returns null.
                int index = locationToIndex( event.getPoint() );
                if( !isTruncated( index ) )
                {
                    return null;
                }
                FieldVO f = (FieldVO)getModel().getElementAt( index );
                return f == null ? null : "<html><font size=\"-2\">&nbsp;" + f.getDisplayName( true ) + "&nbsp;</font></html>";
            }

            /**
             * @see javax.swing.JList#getToolTipLocation(java.awt.event.MouseEvent)
             */
            @Override
            public Point getToolTipLocation( MouseEvent event )
            {
                int index = locationToIndex( event.getPoint() );
                if( !isTruncated( index ) )
                {
                    return null;
                }
                // display the tooltip below the row

                if( index != -1 )
                {
                    Rectangle bounds = getCellBounds( index, index );
                    if( bounds != null )
                    {
                        // Placed 16 pixels right of the pointer and 10 pixels below the bottom of
                        // the row, so the tooltip does not cover the row it explains.
                        return new Point( event.getX() + 16, bounds.y + bounds.height + 10 );
                    }
                }
                return super.getToolTipLocation( event );
            }

            private boolean isTruncated( int index )
            {
                if( index != -1 )
                {
                    FieldVO f = (FieldVO)getModel().getElementAt( index );
                    if( f != null )
                    {
                        ListCellRenderer renderer = getCellRenderer();
                        // The row is measured as not selected, with emptyBorder. selectedBorder
                        // has the same insets, so the width is the same either way.
                        Component comp = renderer.getListCellRendererComponent( this, f, index, false, false );
                        return comp.getPreferredSize().width > getVisibleRect().width;
                    }
                }
                return false;
            }

            // anti-aliased text
            protected void paintComponent( Graphics g )
            {
                Graphics2D g2d = (Graphics2D)g;
                g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                super.paintComponent( g );
            }
        };
        fieldList.setName( "TS_list_" + tableSource.getAlias() );
        fieldList.setCellRenderer( fieldRenderer );
        fieldList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        int listSize = fieldList.getModel().getSize();
        // Visible rows: 10 or more fields give 7 rows; fewer give the field count, but at least 3.
        // So 2 fields give 3 rows, 5 give 5, 9 give 9, and 12 give 7.
        fieldList.setVisibleRowCount( listSize >= 10 ? 7 : Math.max( 3, listSize ) );
        fieldList.setDragEnabled( true );

        // drop joins

        fieldList.setDropTarget( new DropTarget( fieldList, DnDConstants.ACTION_LINK, new DropTargetAdapter()
        {
            // The source list comes from the parent's client property, and the target field is the
            // row dragOver last selected. If the two fields are joinable, a join that findJoin
            // returns gets another equality link; otherwise a new inner equals join is added to
            // the list getJoins returned. The view is then refreshed, the drop completed and two
            // property changes fired. Any other outcome, including an exception, rejects the drop.
            public void drop( DropTargetDropEvent dtde )
            {
                try
                {
                    JList target = listFromEvent( dtde );
                    JList source = getDragSourceList();
                    // A field cannot be joined to a field in its own list. A drop that does not
                    // come from a registered drag is rejected too.
                    if( source != null && source != target )
                    {
                        FieldVO field1 = (FieldVO)source.getSelectedValue();
                        FieldVO field2 = (FieldVO)target.getSelectedValue();

                        List joins = visualLayout.getJoins();
                        if( JoinVO.isJoinable( joins, field1, field2 ) )
                        {
                            JoinVO join = JoinVO.findJoin( joins, field1, field2 );
                            if( join == null )
                            {
                                join = new JoinVO( field1, field2, JoinVO.JOINTYPE_INNER, JoinVO.JOINOP_EQUALS );
                                joins.add( join );
                            }
                            else
                            {
                                join.add( field1, field2, JoinVO.JOINOP_EQUALS );
                            }
                            visualLayout.updateGUI();
                            dtde.dropComplete( true );
                            visualLayout.firePropertyChange( VLComponent.PROPERTY_JOIN_CHANGED, false, true );
                            visualLayout.firePropertyChange( VLComponent.PROPERTY_USER_INPUT, false, true );
                            return;
                        }
                    }
                    dtde.rejectDrop();
                }
                catch( Exception e )
                {
                    dtde.rejectDrop();
                }
            }

            public void dragOver( DropTargetDragEvent dtde )
            {
                JList target = listFromEvent( dtde );
                JList source = getDragSourceList();
                // Rejects the drag when the target list cannot be found, when no field drag in
                // this layout is in progress, or when the pointer is over the list the drag
                // started from.
                if( target == null || (source == null || source == target) )
                {
                    dtde.rejectDrag();
                    return;
                }

                // The row under the pointer becomes the target's selection, which drop then reads
                // as the second field. Over no row (index -1) the drag is neither accepted nor
                // rejected here.
                int index = target.locationToIndex( dtde.getLocation() );
                if( index == -1 )
                {
                    // skip
                }
                else
                {
                    FieldVO field1 = (FieldVO)source.getSelectedValue();
                    FieldVO field2 = (FieldVO)target.getModel().getElementAt( index );
                    if( JoinVO.isJoinable( visualLayout.getJoins(), field1, field2 ) )
                    {
                        dtde.acceptDrag( DnDConstants.ACTION_LINK );
                    }
                    else
                    {
                        dtde.rejectDrag();
                    }
                }
                target.setSelectedIndex( index );
            }

            // Leaving another table's list clears the highlighted row there. The source list keeps
            // its selection because that selection is the field being dragged.
            public void dragExit( DropTargetEvent dte )
            {
                JList target = listFromEvent( dte );
                JList source = getDragSourceList();
                if( target != null && source != target )
                {
                    target.clearSelection();
                }
            }
        } ) );
        // Used by the list's built-in drag support: it wraps the list itself in a
        // ListTransferable.
        fieldList.setTransferHandler( new TransferHandler()
        {
            protected Transferable createTransferable( JComponent c )
            {
                return c instanceof JList ? new ListTransferable( (JList)c ) : null;
            }
        } );
        // The list is stored in the parent before startDrag, so drop targets in other boxes can
        // find it through getDragSourceList. The listener below removes it and clears every box's
        // selection when the drag ends, whether or not the drop succeeded.
        final DragSource dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer( fieldList, DnDConstants.ACTION_LINK,
                                                       new DragGestureListener()
                                                       {
                                                           public void dragGestureRecognized( DragGestureEvent ev )
                                                           {
                                                               visualLayout.putClientProperty( "KEY_DRAG_SOURCE_LIST",
                                                                                               fieldList );
                                                               dragSource.startDrag( ev, null,
                                                                                     new ListTransferable( fieldList ),
                                                                                     null );
                                                           }
                                                       } );
        dragSource.addDragSourceListener( new DragSourceAdapter()
        {
            public void dragDropEnd( DragSourceDropEvent dsde )
            {
                visualLayout.putClientProperty( "KEY_DRAG_SOURCE_LIST", null );
                TSComponent[] comps = visualLayout.getTSComponents();
                for( TSComponent tsc : comps )
                {
                    tsc.getList().clearSelection();
                }
            }
        } );

        // scroll pane

        setViewportView( fieldList );
        // The border's insets keep the viewport below the title strip and inside the side bands.
        setBorder( frameBorder );

        // for the mouse

        fieldList.addFocusListener( new FocusAdapter()
        {
            // Focus on the list brings this box to the front of the parent, since z-order 0 is
            // painted on top, and then refreshes. The parent check skips this before the box has
            // been added.
            public void focusGained( FocusEvent e )
            {
                if( getParent() != null )
                {
                    visualLayout.setComponentZOrder( TSComponent.this, 0 );
                    updateGUI();
                }
            }
        } );
        fieldList.addMouseListener( new MouseAdapter()
        {
            public void mouseReleased( MouseEvent e )
            {
                // Clearing on release keeps selection from lasting: it only marks the dragged row
                // and the hovered drop row.
                fieldList.clearSelection();
            }
        } );
        // The listeners go on the scroll pane, so they get events in the border area (title strip
        // and edges). Events over the list go to the list.
        addMouseListener( this );
        addMouseMotionListener( this );
    }

    /**
     * Protected hook for drawing the title icon; paintBorder calls it with antialiasing on.
     */
    protected void paintIcon( Icon icon, Component c, Graphics g, int x, int y )
    {
        icon.paintIcon( c, g, x, y );
    }

    /**
     * When the text ends with "...", the rest is drawn in the current bold font and the "..." is
     * drawn in plain weight right after it. For example "Customer..." gives a bold "Customer"
     * followed by a plain ellipsis. The plain font stays set on g after the call.
     */
    protected void paintTitle( String text, Component c, Graphics g, int x, int y )
    {
        String end = "...";
        if( text.endsWith( end ) )
        {
            text = text.substring( 0, text.length() - end.length() );
            g.drawString( text, x, y );

            FontMetrics metrics = g.getFontMetrics();
            int width = metrics.stringWidth( text );

            g.setFont( g.getFont().deriveFont( Font.PLAIN ) );
            g.drawString( end, x + width, y );
        }
        else
        {
            g.drawString( text, x, y );
        }
    }

    /**
     * Every call reads the current tableSource and its field list, so a reordered or replaced list
     * shows at the next repaint. An empty VO gives size 0, and fieldAt(-1) gives null. The model
     * itself fires no change events.
     */
    private ListModel createFieldModel()
    {
        return new AbstractListModel()
        {
            public int getSize()
            {
                return tableSource.isEmpty() ? 0 : tableSource.getFieldList().size();
            }

            public FieldVO fieldAt( int index )
            {
                return tableSource.isEmpty() || index == -1 ? null : tableSource.getFieldList().get( index );
            }

            public Object getElementAt( int index )
            {
                return fieldAt( index );
            }
        };
    }

    /**
     * Carries the JList itself under the JVM-local object flavor. getTransferData returns that
     * list whatever flavor is asked for.
     */
    private static class ListTransferable implements Transferable
    {
        private JList list;
        private DataFlavor[] flavors;

        ListTransferable( JList list )
        {
            this.list = list;
            try
            {
                flavors = new DataFlavor[] { new DataFlavor( DataFlavor.javaJVMLocalObjectMimeType ) };
            }
            catch( ClassNotFoundException e )
            {
                AHBaseUtils.logException( e );
            }
        }

        public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException
        {
            return list;
        }

        public DataFlavor[] getTransferDataFlavors()
        {
            return flavors;
        }

        public boolean isDataFlavorSupported( DataFlavor flavor )
        {
            return flavors[0].equals( flavor );
        }
    }

    /**
     * A drop target event's source is the DropTarget, and its component is the field list it was
     * installed on; for any other source this returns null.
     */
    private JList listFromEvent( DropTargetEvent dte )
    {
        Object c = dte.getSource();
        if( c instanceof DropTarget )
        {
            return (JList)(((DropTarget)c).getComponent());
        }
        return null;
    }

    /**
     * Returns null when no field drag is in progress in this layout, because the drag listener
     * clears the property when a drag ends.
     */
    private JList getDragSourceList()
    {
        return (JList)visualLayout.getClientProperty( "KEY_DRAG_SOURCE_LIST" );
    }

    public JList getList()
    {
        return fieldList;
    }

    /**
     * @see TableSourceVO
     * @return the vo.
     */
    public TableSourceVO getTableSourceVO()
    {
        return tableSource;
    }

    /**
     * Sets the table source vo.
     * @param tsVO the new vo.
     */
    public void setTableSourceVO( TableSourceVO tsVO )
    {
        // Rejects null the same way the constructor does, then swaps in a new model that reads the
        // new VO.
        if( tsVO == null )
        {
            throw new IllegalArgumentException( "TablesourceVO is null" );
        }
        this.tableSource = tsVO;
        fieldList.setModel( createFieldModel() );
    }

    /**
     * Removes the component from its holder and updates any GUI elements. Shows the
     * reason in a message dialog if the parent does not allow the removal.
     * @return true on success.
     */
    public boolean removeFromParent()
    {

        // canRemove returns null to allow removal; otherwise the text explains why not. Text
        // longer than 10 lines is shown in a read-only, word-wrapped 500 by 300 scroll area, and
        // shorter text in a plain message dialog. Nothing is changed and false is returned.
        String info = visualLayout.canRemove( this );
        if( info != null )
        {
            int lineCount = info.split( "\n" ).length;
            if( lineCount > 10 )
            {
                JTextArea textArea = new JTextArea( info );
                JScrollPane scrollPane = new JScrollPane( textArea );
                textArea.setLineWrap( true );
                textArea.setWrapStyleWord( true );
                textArea.setEditable( false );
                scrollPane.setPreferredSize( new Dimension( 500, 300 ) );
                JOptionPane.showMessageDialog( null, scrollPane );
            }
            else
            {
                JOptionPane.showMessageDialog( null, info );
            }
            return false;
        }

        // remove the joins of this table source

        String alias = getTableSourceVO().getAlias();
        // Every join whose first or second table source name equals this alias is dropped, and the
        // remaining joins are passed to the parent as a new list.
        List<JoinVO> newJoins = new ArrayList<JoinVO>();
        for( JoinVO join : visualLayout.getJoins() )
        {
            if( alias.equals( join.getFirstTSName() ) || alias.equals( join.getSecondTSName() ) )
            {
                // skip
            }
            else
            {
                newJoins.add( join );
            }
        }
        visualLayout.setJoins( newJoins );
        // Unregisters the parent as a listener on the vertical scrollbar before detaching this
        // box, then refreshes the parent.
        getVerticalScrollBar().removeAdjustmentListener( visualLayout );
        visualLayout.remove( this );
        visualLayout.updateGUI();
        return true;
    }

    /**
     * Revalidates and repaints the parent, not only this box, since moves, resizes, z-order and
     * join changes affect what the parent shows.
     */
    public void updateGUI()
    {
        visualLayout.revalidate();
        visualLayout.repaint();
    }

    /**
     * @see MouseInputListener#mouseExited(MouseEvent)
     */
    public void mouseExited( MouseEvent e )
    {
        // Only the title strip is repainted, which is enough to clear the hovered close cross.
        setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        closeHovered = false;
        repaint( 0, 0, getWidth(), TITLE_H );
    }

    /**
     * @see MouseInputListener#mouseEntered(MouseEvent)
     */
    public void mouseEntered( MouseEvent e )
    {
        // skip
    }

    /**
     * @see MouseInputListener#mousePressed(MouseEvent)
     */
    public void mousePressed( MouseEvent e )
    {
        // A press on the close box starts no move or resize; mouseClicked handles it.
        if( isOnCloseArea( e.getPoint() ) )
        {
            return;
        }

        dragStart = e.getPoint();
        dragOrigin = getLocation();
        // The mode is fixed at press time, so a drag keeps resizing the same edge even after the
        // pointer leaves that edge's band.
        resizeState = getPointState( dragStart );

        // Brings this box to the front after the current event has been handled.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                visualLayout.setComponentZOrder( TSComponent.this, 0 );
                updateGUI();
            }
        } );
    }

    /**
     * @see MouseInputListener#mouseReleased(MouseEvent)
     */
    public void mouseReleased( MouseEvent e )
    {
        resizeState = -1;
        // Resets the parent's cursor, which mouseDragged had set to the drag cursor.
        visualLayout.setCursor( cursorFor( resizeState ) );
    }

    /**
     * @see MouseInputListener#mouseMoved(MouseEvent)
     */
    public void mouseMoved( MouseEvent e )
    {
        Point location = e.getPoint();
        // The cursor follows the edge or corner under the pointer. Only the close rectangle is
        // repainted, and only when its hover state changes.
        setCursor( cursorFor( getPointState( location ) ) );

        boolean oldHover = closeHovered;
        closeHovered = isOnCloseArea( location );
        if( oldHover != closeHovered )
        {
            repaint( getCloseArea() );
        }
    }

    /**
     * @see MouseInputListener#mouseDragged(MouseEvent)
     */
    public void mouseDragged( MouseEvent e )
    {
        // Both this box and the parent get the cursor, so it stays right while the pointer is
        // outside the box during a fast drag.
        setCursor( cursorFor( resizeState ) );
        visualLayout.setCursor( cursorFor( resizeState ) );

        int layoutWidth = visualLayout.getWidth();
        int layoutHeight = visualLayout.getHeight();
        int minWidth = 55;

        Point p = e.getPoint();
        Rectangle bounds = getBounds();

        // With no mode from the press, the bounds stay as they are.
        if( resizeState == -1 )
        {
            return;
        }
        else if( resizeState == 8 ) // move
        {
            // The press point in parent coordinates is dragOrigin plus dragStart, and the pointer
            // is converted into parent coordinates. Their difference moves the box. Example:
            // origin (100,50), pressed at (30,10), pointer now at (150,70) in the parent: start is
            // (130,60), new x = 100+20 = 120, new y = 50+10 = 60. The result is then kept between
            // 0 and the parent's size minus TITLE_H.
            Point startOnScreen = new Point( dragOrigin.x + dragStart.x, dragOrigin.y + dragStart.y );
            Point currentOnScreen = SwingUtilities.convertPoint( (Component)e.getSource(), p, visualLayout );
            bounds.x = dragOrigin.x + currentOnScreen.x - startOnScreen.x;
            bounds.y = dragOrigin.y + currentOnScreen.y - startOnScreen.y;
            bounds.x = Math.max( 0, bounds.x );
            bounds.x = Math.min( bounds.x, layoutWidth - TITLE_H );
            bounds.y = Math.max( 0, bounds.y );
            bounds.y = Math.min( bounds.y, layoutHeight - TITLE_H );
        }
        else if( resizeState == 5 ) // south
        {
            // p is in this box's coordinates, so for the south, east and south-east edges p.y and
            // p.x are the new height and width.
            bounds.height = p.y;
        }
        else if( resizeState == 1 ) // north
        {
            // For top and left edges, the origin moves by p and the size shrinks by the same
            // amount, so the opposite edge stays put. Example: y 50, height 200, pointer at p.y
            // -10 gives y 40 and height 210.
            bounds.y += p.y;
            bounds.height -= p.y;
        }
        else if( resizeState == 7 ) // west
        {
            bounds.x += p.x;
            bounds.width -= p.x;
        }
        else if( resizeState == 3 ) // east
        {
            bounds.width = p.x;
        }
        else if( resizeState == 0 ) // north-west
        {
            bounds.y += p.y;
            bounds.height -= p.y;
            bounds.x += p.x;
            bounds.width -= p.x;
        }
        else if( resizeState == 2 ) // north-east
        {
            bounds.y += p.y;
            bounds.height -= p.y;
            bounds.width = p.x;
        }
        else if( resizeState == 4 ) // south-east
        {
            bounds.width = p.x;
            bounds.height = p.y;
        }
        else if( resizeState == 6 ) // south-west
        {
            bounds.x += p.x;
            bounds.width -= p.x;
            bounds.height = p.y;
        }
        // only apply bounds within the limits
        if( bounds.x < 0 || bounds.y < 0 || bounds.height < TITLE_H || bounds.width < minWidth )
        {
            // cant resize now
        }
        else
        {
            setBounds( bounds );
            updateGUI();
        }
    }

    /**
     * @see MouseListener#mouseClicked(MouseEvent)
     */
    public void mouseClicked( MouseEvent e )
    {
        // The user-input change is fired only when the parent allowed the removal.
        if( isOnCloseArea( e.getPoint() ) )
        {
            if( removeFromParent() )
            {
                visualLayout.firePropertyChange( VLComponent.PROPERTY_USER_INPUT, true, false );
            }
        }
    }

    /**
     * States 0 to 7 map to the matching resize cursors. 8 (move), -1 and any other value give the
     * default cursor.
     */
    private Cursor cursorFor( int stateValue )
    {
        switch( stateValue )
        {
            case 1:
                return Cursor.getPredefinedCursor( Cursor.N_RESIZE_CURSOR );
            case 2:
                return Cursor.getPredefinedCursor( Cursor.NE_RESIZE_CURSOR );
            case 3:
                return Cursor.getPredefinedCursor( Cursor.E_RESIZE_CURSOR );
            case 4:
                return Cursor.getPredefinedCursor( Cursor.SE_RESIZE_CURSOR );
            case 5:
                return Cursor.getPredefinedCursor( Cursor.S_RESIZE_CURSOR );
            case 6:
                return Cursor.getPredefinedCursor( Cursor.SW_RESIZE_CURSOR );
            case 7:
                return Cursor.getPredefinedCursor( Cursor.W_RESIZE_CURSOR );
            case 0:
                return Cursor.getPredefinedCursor( Cursor.NW_RESIZE_CURSOR );
            default:
                return Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR );
        }
    }

    /**
     * Returns the state for the point: 0 to 7 for the resize regions clockwise
     * from north-west, 8 for the move region in the title, -1 otherwise.
     * @param p the point in component coordinates.
     * @return the state.
     */
    public int getPointState( Point p )
    {
        // The sensitive area around the border, where
        // changing the cursor is allowed:
        final int W = 5;

        int x = p.x;
        int y = p.y;
        int width = getWidth();
        int height = getHeight();
        int retValue;

        // Corners are checked inside the west and east columns, and a point exactly 5 pixels from
        // an edge counts as that edge. Example with width 200 and height 150: (198,3) gives 2,
        // (100,12) gives 8, and (100,40) gives -1. The close box is not excluded here;
        // mousePressed checks it first.
        if( x <= W ) //West side:
        {
            if( y <= W )
                retValue = 0;
            else if( y >= height - W )
                retValue = 6;
            else
                retValue = 7;
        }
        else if( x >= width - W ) //East side:
        {
            if( y <= W )
                retValue = 2;
            else if( y >= height - W )
                retValue = 4;
            else
                retValue = 3;
        }
        else if( y <= W ) //North:
            retValue = 1;
        else if( y >= height - W ) //South:
            retValue = 5;
        else if( y <= TITLE_H ) //Possible move:
            retValue = 8;
        else
            retValue = -1;

        return retValue;
    }

    /**
     * Gets the bounds of the close area rectangle
     * @return the close box bounds.
     */
    public Rectangle getCloseArea()
    {
        // A 10 by 10 box 18 pixels from the right edge and 5 from the top, inside the title strip.
        // It is used for painting, hit testing and repainting the cross.
        return new Rectangle( getWidth() - 18, 5, 10, 10 );
    }

    /**
     * Sorts the fields by their alias ignoring case, or restores the original order.
     * @param sorted true to sort.
     */
    public void sortFields( boolean sorted )
    {
        // Does nothing if the requested state is already set or the VO is empty. Sorting saves
        // AHBaseUtils.copy of the field list in the list's client property, then sorts the list
        // getFieldList returns by alias, ignoring case. Unsorting gives the saved list back to the
        // VO. Because the model reads the VO on each call, the refresh shows the new order.
        if( this.sortedFields != sorted && !getTableSourceVO().isEmpty() )
        {
            final String ORIGINAL_PROPERTY = "KEY_ORIGINAL_FIELDS";
            if( sorted )
            {
                List<FieldVO> fields = getTableSourceVO().getFieldList();
                fieldList.putClientProperty( ORIGINAL_PROPERTY, AHBaseUtils.copy( fields ) );
                Collections.sort( fields, new Comparator()
                {
                    private int compareAliases( FieldVO field1, FieldVO field2 )
                    {
                        return field1.getAlias().compareToIgnoreCase( field2.getAlias() );
                    }

                    public int compare( Object f1, Object f2 )
                    {
                        return compareAliases( (FieldVO)f1, (FieldVO)f2 );
                    }
                } );
            }
            else
            {
                getTableSourceVO().setFieldList( (List)fieldList.getClientProperty( ORIGINAL_PROPERTY ) );
            }
            this.sortedFields = sorted;
            updateGUI();
        }
    }

    /**
     * Returns if the field list is sorted.
     * @return true if sorted.
     */
    public boolean isSortedFields()
    {
        return sortedFields;
    }

    private boolean isOnCloseArea( Point point )
    {
        return getCloseArea().contains( point );
    }

    private void fillGradient( Graphics2D g, Area a, Color foregroundColor )
    {
        // The gradient runs down from a gray at y 0 to the base color at r.height, using the base
        // color's alpha (200 from paintBorder). This matches the title strip, which starts at y 0
        // because borders are painted at the component's origin.
        int spaceV = 0;
        Rectangle r = a.getBounds();

        int prevAlpha = foregroundColor.getAlpha();

        Color fade = new Color( 130, 130, 130, prevAlpha );
        GradientPaint paint = new GradientPaint( r.x + spaceV, 0.0f, fade, r.x + spaceV, r.height, foregroundColor );

        g.setPaint( paint );
        g.fill( a );

    }
}
