/*
 * Shows the rows of a PageTableModel and lets the user fill, reorder and empty them. Fields arrive
 * through addField, which FieldList calls on a double click, or through drops whose transfer data
 * is the source component: a FieldList, this table (a reorder) or another PageTable. A drag can
 * only start in the column index set by setHandleColumn, and configureHandleColumn makes a column
 * delete its row when clicked. The fields dragRow, dropRow, hoverRow and hoverColumn are set by
 * the listeners and read by paintComponent, which draws the drag outline, the insertion line and
 * the arrow icon. Each change to the rows fires fireTableDataChanged and then
 * page.firePageChanged.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.client.AHClientUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * JTable implementation to show the fields on an element.
 * 
 * @see PageTableModel
 */
public class PageTable extends JTable implements FieldTarget
{
    /*
     * Down arrow for combo box column.
     */
    private Icon downArrowIcon = AHClientUtils.getImageIcon("navi_down.gif");

    /*
     * index of column with select combo box (is -1 - not used)
     */
    private int handleColumn = -1;

    /*
     * row to be dragged
     */
    private int dragRow = -1;

    /*
     * row to be dropped
     */
    private int dropRow = -1;

    /*
     * row to repaint
     */
    private int hoverRow = -1;

    /*
     * column to repaint
     */
    private int hoverColumn = -1;

    /**
     * Receives "DRAG_ENTER" and "DRAG_EXIT" action events while the table is enabled; it may stay
     * null.
     */
    private ActionListener dragListener;

    /**
     * Told through firePageChanged after every row insert, replace, move or removal made by this
     * table.
     */
    private final PageComponent page;

    /**
     * The empty tooltip text registers the table with the tooltip manager, so
     * getToolTipText(MouseEvent) gets called; super(pageTableModel) goes through the overridden
     * setModel.
     */
    public PageTable( PageTableModel pageTableModel, PageComponent page )
    {
        super( pageTableModel );
        this.page = page;
        setToolTipText( "" );
        setupListeners();
    }

    /**
     * Overwritten in order to get the description directly from the model.
     */
    @Override
    public String getToolTipText( MouseEvent event )
    {
        // Only the handle column has a tooltip: a String cell value is shown as is, and a FieldVO
        // shows its full name.
        int column = columnAtPoint( event.getPoint() );
        int row = rowAtPoint( event.getPoint() );
        if( column == -1 || row == -1 )
        {
            return null;
        }
        if( column == handleColumn )
        {
            Object tooltip = getPageModel().getValueAt( row, column );
            if( tooltip instanceof String )
            {
                return tooltip.toString();
            }
            if( tooltip instanceof FieldVO )
            {
                return ((FieldVO)tooltip).getFullName();
            }
        }
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setModel( TableModel dataModel )
    {
        // Any other model type is ignored, which keeps the cast in getPageModel valid.
        if( dataModel instanceof PageTableModel )
        {
            super.setModel( dataModel );
        }
    }

    /**
     * Returns the model of this table.
     * 
     * @return the page table model
     */
    public PageTableModel getPageModel()
    {
        return (PageTableModel)super.getModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acceptsField( FieldVO field )
    {
        // Accepts every field; the drop from another PageTable asks this before copying, so a
        // subclass can narrow it.
        return true;
    }

    /**
     * @param field the field to add
     * @see FieldTarget#addField(FieldVO)
     */
    @Override
    public void addField( FieldVO field )
    {
        // On a locked model the new value replaces the last row, because replaceRow turns the
        // index getRowCount() into the last index (3 rows: index 3 replaces row 2); on an unlocked
        // model it is inserted at getRowCount(), after the last row.
        if( isEnabled() && acceptsField( field ) )
        {
            PageTableModel model = getPageModel();
            Object objValue = model.createRowValue( field );
            if( objValue != null )
            {
                if( model.isLocked() )
                {
                    model.replaceRow( getRowCount(), objValue );
                }
                else
                {
                    model.setRowValue( getRowCount(), objValue );
                }
                model.fireTableDataChanged();
                // refreshRows revalidates and then scrolls to the bottom, so the appended row
                // becomes visible.
                refreshRows();
                page.firePageChanged();
            }
        }
    }

    /**
     * @param g the <code>Graphics</code> object to protect
     * @see #paint
     */
    @Override
    protected void paintComponent( Graphics g )
    {
        super.paintComponent( g );
        // draw border around the row which is being source for dragging
        if( dragRow >= 0 )
        {
            Rectangle firstCell = getCellRect( dragRow, 0, true );
            Rectangle lastCell = getCellRect( dragRow, getColumnCount() - 1, true );
            g.setColor( Color.BLACK );
            // The height term works out to lastCell.height - 1, so the outline runs from the left
            // edge of the first cell to the right edge of the last cell of the dragged row.
            g.drawRect( firstCell.x, firstCell.y, ( lastCell.x + lastCell.width ) - firstCell.x - 1, firstCell.height
                    + ( lastCell.height - firstCell.height ) - 1 );
        }
        // draw the insertion line at the row which is a destination for the dragged row
        if( dropRow >= 0 && dropRow != dragRow )
        {
            // No insertion line is drawn at the dragged row itself, since dropping there changes
            // nothing.
            Rectangle firstCell = getCellRect( dropRow, 0, true );
            Rectangle lastCell = getCellRect( dropRow, getColumnCount() - 1, true );
            g.setColor( Color.BLACK );

            int topOrBottom = 0;
            // dropRow equals getRowCount() when the pointer is in the lower half of the last row;
            // then the line is shifted by the cell height less one.
            if( dropRow >= getRowCount() )
            {
                topOrBottom = firstCell.height - 1;
            }
            // Draw the line
            g.drawLine( firstCell.x, firstCell.y + topOrBottom, lastCell.x + lastCell.width, lastCell.y + topOrBottom );
            // A second line one pixel higher makes the insertion mark two pixels thick.
            g.drawLine( firstCell.x, firstCell.y + ( --topOrBottom ), lastCell.x + lastCell.width, lastCell.y
                    + topOrBottom );
        }

        // display the combo button in the hovered cell
        if( hoverRow != -1 && hoverColumn != -1 )
        {
            Rectangle firstCell = getCellRect( hoverRow, hoverColumn, true );
            // The arrow is drawn 13 pixels left of the hovered cell's right edge and 3 pixels
            // below its top.
            downArrowIcon.paintIcon( this, g, firstCell.x + firstCell.width - 13, firstCell.y + 3 );
        }
    }

    private void setupListeners()
    {
        setTableHeader( null );
        setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        setCellSelectionEnabled( false );
        setFocusable( false );

        // ACTION_LINK is used for both the gesture recognizer and the drop target, the same action
        // FieldList starts its drags with.
        int DND_ACTION = DnDConstants.ACTION_LINK;

        //setup drag container
        setDragEnabled( true );
        setTransferHandler( new TransferHandler()
        {
            @Override
            protected Transferable createTransferable( JComponent c )
            {
                // The transferable wraps the component itself, so the drop code reads the
                // selection or the dragged row from the source table or list.
                return new DnDUtils.ObjectTransfarable( c );
            }
        } );
        //setup drag gesture recognition
        final DragSource dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer( this, DND_ACTION, new DragGestureListener()
        {
            @Override
            public void dragGestureRecognized( DragGestureEvent ev )
            {
                if( !isEnabled() )
                {
                    return;
                }
                //detect drag source
                if( ev.getComponent() instanceof PageTable )
                {
                    int column = columnAtPoint( ev.getDragOrigin() );
                    int row = rowAtPoint( ev.getDragOrigin() );

                    //check that drag is originated from select column and some row 
                    if( column == handleColumn && row != -1 )
                    {
                        dragRow = row;
                        dragSource.startDrag( ev, null, new DnDUtils.ObjectTransfarable( PageTable.this ), null );
                    }
                }
            }
        } );
        dragSource.addDragSourceListener( new DragSourceAdapter()
        {
            @Override
            public void dragDropEnd( DragSourceDropEvent dsde )
            {
                // Runs whether the drop succeeded or not, so the outline and insertion line never
                // stay on screen.
                clearDragState();
            }
        } );

        //setup drop gesture recognition
        setDropTarget( new DropTarget( this, DND_ACTION, new DropTargetAdapter()
        {
            @Override
            public void drop( DropTargetDropEvent event )
            {
                if( !isEnabled() )
                {
                    return;
                }
                try
                {
                    Point dropLocation = event.getLocation();
                    Object obj = DnDUtils.getTransferData( event );
                    if( obj instanceof FieldList )
                    {
                        FieldList sourceList = (FieldList)obj;
                        // A selected value that is not a FieldVO throws a ClassCastException,
                        // which the catch below turns into a rejected drop.
                        FieldVO field = (FieldVO)sourceList.getSelectedValue();
                        if( field != null )
                        {
                            int targetRow = rowAtDropPoint( dropLocation );
                            PageTableModel model = getPageModel();
                            Object objValue = model.createRowValue( field );
                            if( objValue != null )
                            {
                                // Locked models get the target row replaced; unlocked ones get a
                                // new row inserted at the drop position.
                                if( model.isLocked() )
                                {
                                    model.replaceRow( targetRow, objValue );
                                }
                                else
                                {
                                    model.setRowValue( targetRow, objValue );
                                }
                                model.fireTableDataChanged();
                                page.firePageChanged();
                                refreshRows();
                            }
                        }
                    }
                    else if( obj == PageTable.this )
                    {
                        //row to be moved
                        int targetRow = rowAtDropPoint( dropLocation );
                        // Example: dragging row 1 into the lower half of row 3 gives target 4;
                        // moveRow removes row 1, lowers the target to 3 and inserts there, so the
                        // row ends up after the former row 3.
                        getPageModel().moveRow( dragRow, targetRow );
                        getPageModel().fireTableDataChanged();
                        page.firePageChanged();
                    }
                    else if( obj instanceof PageTable )
                    {
                        //row to be moved
                        int targetRow = rowAtDropPoint( dropLocation );

                        PageTable sourcePageTable = (PageTable)obj;
                        // The field is copied from the source table's dragged row; the source row
                        // is not removed here.
                        FieldVO field = sourcePageTable.getDraggedField();
                        if( !acceptsField( field ) )
                        {
                            throw new Exception( "drop is not allowed" );
                        }

                        // The default getFieldAt returns null, so nothing is copied unless the
                        // source model overrides it.
                        if( field != null )
                        {
                            PageTableModel model = getPageModel();
                            Object objValue = model.createRowValue( field );
                            if( objValue != null )
                            {
                                if( model.isLocked() )
                                {
                                    model.replaceRow( targetRow, objValue );
                                }
                                else
                                {
                                    model.setRowValue( targetRow, objValue );
                                }
                                model.fireTableDataChanged();
                                page.firePageChanged();
                            }
                        }
                    }
                    //terminate succefully
                    event.dropComplete( true );
                }
                catch( Exception e )
                {
                    // Any exception, including the refused field above, rejects the drop;
                    // clearDragState runs on both paths.
                    event.rejectDrop();
                }
                clearDragState();
            }

            /**
             * Called while a drag operation is ongoing, when the
             * mouse pointer is still over the operable part of the drop site for the
             * <code>DropTarget</code> registered with this listener.
             */
            @Override
            public void dragOver( DropTargetDragEvent dtde )
            {
                if( !isEnabled() )
                {
                    return;
                }

                // Stores the insertion row read by paintComponent for the line.
                dropRow = rowAtDropPoint( dtde.getLocation() );
                repaint();
            }

            @Override
            public void dragExit( DropTargetEvent dte )
            {
                if( !isEnabled() )
                {
                    return;
                }

                if( dragListener != null )
                {
                    dragListener.actionPerformed( new ActionEvent( PageTable.this, 0,
                                                                   "DRAG_EXIT" ) );
                }
                dropRow = -1;
                repaint();
            }

            /**
             * Called while a drag operation is ongoing, when the
             * mouse pointer enters the operable part of the drop site for the
             * <code>DropTarget</code> registered with this listener.
             */
            @Override
            public void dragEnter( DropTargetDragEvent dtde )
            {
                if( !isEnabled() )
                {
                    return;
                }

                if( dragListener != null )
                {
                    dragListener.actionPerformed( new ActionEvent( PageTable.this, 0,
                                                                   "DRAG_ENTER" ) );
                }

                // DnDUtils.acceptDrop decides whether this table takes the drag; on rejection the
                // drag marks are cleared at once.
                if( !DnDUtils.acceptDrop( PageTable.this, dtde ) )
                {
                    dtde.rejectDrag();

                    clearDragState();
                }
            }

        } ) );

        //display the combo button in the hovered cell
        addMouseMotionListener( new MouseMotionAdapter()
        {

            @Override
            public void mouseMoved( MouseEvent e )
            {
                int row = rowAtPoint( e.getPoint() );
                int col = columnAtPoint( e.getPoint() );
                // Outside the cells, or on a cell the model reports as disabled, the hover is
                // reset so no arrow is drawn.
                if( row == -1 || col == -1 )
                {
                    row = col = -1;
                }
                else if( !getPageModel().isCellEnabled( row, col ) )
                {
                    row = col = -1;
                }
                // Repaints only when the hovered cell changes, not on every mouse move.
                if( hoverRow != row || hoverColumn != col )
                {
                    hoverRow = row;
                    hoverColumn = col;
                    repaint();
                }
            }
        } );
        addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseExited( MouseEvent e )
            {
                // Leaving the table removes the arrow from the last hovered cell.
                if( hoverRow != -1 || hoverColumn != -1 )
                {
                    hoverRow = -1;
                    hoverColumn = -1;
                    repaint();
                }
            }
        } );
    }

    /**
     * make sure that the latest fields are displayed  
     */
    protected void scrollToBottom()
    {
        // Only scrolls when the table sits in a viewport inside a JScrollPane; Integer.MAX_VALUE
        // is clamped by the scroll bar to its maximum.
        Container parent = getParent();
        if( parent instanceof JViewport )
        {
            parent = parent.getParent();
            if( parent instanceof JScrollPane )
            {
                JScrollPane scrollPane = (JScrollPane)parent;
                scrollPane.getVerticalScrollBar().setValue( Integer.MAX_VALUE );
            }
        }
    }

    /**
     * Updates the table after rows were set in the model directly and shows the last row once the table is laid out.
     */
    public void refreshRows()
    {
        revalidate();
        // Deferring the scroll lets the revalidated layout take effect first, so the maximum
        // includes the new rows.
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                scrollToBottom();
            }
        } );
    }

    /**
     * Retrieve the field that is currently dragged.
     * 
     * @return FieldVO instance
     */
    public FieldVO getDraggedField()
    {
        // Returns getFieldAt(-1) when no drag from this table is in progress.
        return getPageModel().getFieldAt( dragRow );
    }

    /**
     * Returns the insertion row for a drop point. A point in the lower half of a row counts as the following row.
     * 
     * @param location drop point
     * @return row index
     */
    private int rowAtDropPoint( Point location )
    {
        // Example: row 2 spans y 32 to 47 with height 16; y 40 is at least 32 + 8 and gives 3, y
        // 39 gives 2; a point outside the rows stays -1.
        int targetRow = rowAtPoint( location );
        if( targetRow >= 0 )
        {
            Rectangle rect = getCellRect( targetRow, 0, true );
            if( location.y >= rect.y + rect.height / 2 )
            {
                targetRow++;
            }
        }
        return targetRow;
    }

    /**
     * This index decides where drags may start and which column shows tooltips; -1 disables both.
     */
    public void setHandleColumn( int column )
    {
        handleColumn = column;
    }

    public void configureHandleColumn( final int column )
    {
        // A local TableColumn, separate from the handleColumn index field; it gets a centered
        // trash icon and a width of at most 20 pixels.
        final TableColumn handleColumn = getColumnModel().getColumn( column );
        handleColumn.setCellRenderer( new DefaultTableCellRenderer()
        {
            {
                setHorizontalAlignment( SwingConstants.CENTER );
                setIcon( PageIcons.trashIcon );
            }

            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
                                                            boolean hasFocus, int row, int col )
            {
                // Greying the icon out on a locked model matches the click handler below, which
                // removes nothing while locked.
                setEnabled( !getPageModel().isLocked() );
                return super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, col );
            }
        } );
        handleColumn.setMaxWidth( 20 );

        addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                if( !isEnabled() )
                {
                    return;
                }

                final int col = columnAtPoint( e.getPoint() );
                final int row = rowAtPoint( e.getPoint() );

                // A click in the configured column removes that row, unless the table is disabled
                // or the model is locked.
                if( col == column && row >= 0 && !getPageModel().isLocked() )
                {
                    getPageModel().removeRow( row );
                    getPageModel().fireTableDataChanged();
                    page.firePageChanged();
                }
            }
        } );
    }

    /**
     * clear the current drag state
     */
    private void clearDragState()
    {
        // Both marks go back to -1 and the repaint erases the outline and insertion line.
        dragRow = -1;
        dropRow = -1;
        repaint();
    }

    /**
     * Holds one listener; a new call replaces the previous one.
     */
    public void setDragListener( ActionListener listener )
    {
        dragListener = listener;
    }

    /**
     * Return the row, which is currently draged.
     * 
     * @return the row index
     */
    public int getDragRow()
    {
        // Returns -1 when no row of this table is being dragged.
        return dragRow;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TableModel getModel()
    {
        // Routes through getPageModel, so callers always get the PageTableModel cast.
        return getPageModel();
    }
}
