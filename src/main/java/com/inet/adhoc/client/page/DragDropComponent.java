package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.FieldVO;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * A titled box around a scroll pane with a view: a list of fields to drag from, or a target to drop fields on. A field
 * dropped on a target is added to a view that is a {@link FieldTarget} and is passed on as the new value of the
 * property <code>"DROP_FIELD"</code>. A status line below the view shows a hint in the colour of the client property
 * <code>"KEY_STATUS_TEXT_COLOR"</code>. A view with the client property <code>"PROP_NO_DND_VIEW"</code> is no drop
 * target.
 */
public class DragDropComponent extends JComponent
{
    /**
     * The hint of a drop target.
     */
    public static final String DROP_TEXT = Msg.getMsg( "DragDrop.dropText" );

    private final JLabel labTitle;

    private final JScrollPane scrollPane;

    private final JComponent view;

    private final JLabel labStatus = new JLabel();

    private final Border scrollBorder;

    private ActionListener dragMouseListener;

    /**
     * Creates the box.
     * 
     * @param title the title above the view
     * @param view the view
     * @param source <code>true</code> for a list of available fields, that fields are dragged from but not dropped on
     */
    public DragDropComponent( String title, JComponent view, boolean source )
    {
        this.view = view;
        labTitle = new JLabel( title );
        scrollPane = new JScrollPane( view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        scrollPane.getViewport().setBackground( view.getBackground() );
        scrollBorder = scrollPane.getBorder();
        setLayout( new BorderLayout( 0, 2 ) );
        add( labTitle, BorderLayout.NORTH );
        add( scrollPane, BorderLayout.CENTER );
        add( labStatus, BorderLayout.SOUTH );

        final Color statusColor = labStatus.getForeground();
        addPropertyChangeListener( "KEY_STATUS_TEXT_COLOR", new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent e )
            {
                labStatus.setForeground( e.getNewValue() == null ? statusColor : (Color)e.getNewValue() );
            }
        } );

        if( !source && !Boolean.TRUE.equals( view.getClientProperty( "PROP_NO_DND_VIEW" ) ) )
        {
            setStatusText( DROP_TEXT );
            DropHandler handler = new DropHandler();
            new DropTarget( scrollPane.getViewport(), DnDConstants.ACTION_LINK, handler );
            if( view.getDropTarget() == null )
            {
                new DropTarget( view, DnDConstants.ACTION_LINK, handler );
            }
        }
    }

    /**
     * Sets the hint below the view.
     * 
     * @param text the hint, <code>null</code> for none
     */
    public void setStatusText( String text )
    {
        labStatus.setText( text );
    }

    /**
     * @return the scroll pane around the view
     */
    public JScrollPane getScrollPane()
    {
        return scrollPane;
    }

    /**
     * @return the view
     */
    public JComponent getViewComponent()
    {
        return view;
    }

    /**
     * @return the title label
     */
    public JLabel getLabTitle()
    {
        return labTitle;
    }

    /**
     * Sets the listener that is told with the commands <code>"DRAG_ENTER"</code> and <code>"DRAG_EXIT"</code> when a
     * drag enters or leaves this box. The source of the event is this box or, for a {@link PageTable}, the view.
     * 
     * @param listener the listener
     */
    public void setDragMouseListener( ActionListener listener )
    {
        dragMouseListener = listener;
        if( view instanceof PageTable )
        {
            ( (PageTable)view ).setDragListener( listener );
        }
    }

    /**
     * Marks the box as the place of a drop with a coloured border.
     * 
     * @param color the colour of the border, <code>null</code> for the normal border
     */
    public void setHighlightColor( Color color )
    {
        scrollPane.setBorder( color == null ? scrollBorder : BorderFactory.createLineBorder( color ) );
    }

    private void fireDragEvent( String command )
    {
        if( dragMouseListener != null )
        {
            dragMouseListener.actionPerformed( new ActionEvent( this, 0, command ) );
        }
    }

    /**
     * Accepts fields dragged from a {@link FieldList} or another {@link PageTable}.
     */
    private class DropHandler extends DropTargetAdapter
    {
        @Override
        public void dragEnter( DropTargetDragEvent event )
        {
            if( !isEnabled() || ( view instanceof FieldTarget && !DnDUtils.acceptDrop( (FieldTarget)view, event ) ) )
            {
                event.rejectDrag();
                return;
            }
            fireDragEvent( "DRAG_ENTER" );
        }

        @Override
        public void dragExit( DropTargetEvent event )
        {
            fireDragEvent( "DRAG_EXIT" );
        }

        @Override
        public void drop( DropTargetDropEvent event )
        {
            Object obj = DnDUtils.getTransferData( event );
            FieldVO field = null;
            if( obj instanceof FieldList )
            {
                field = (FieldVO)( (FieldList)obj ).getSelectedValue();
            }
            else if( obj instanceof PageTable && obj != view )
            {
                field = ( (PageTable)obj ).getDraggedField();
            }
            if( field == null || !isEnabled() )
            {
                event.rejectDrop();
                return;
            }
            event.acceptDrop( DnDConstants.ACTION_LINK );
            if( view instanceof FieldTarget )
            {
                ( (FieldTarget)view ).addField( field );
            }
            firePropertyChange( "DROP_FIELD", null, field );
            event.dropComplete( true );
        }
    }
}
