package com.inet.adhoc.client.page;

import com.inet.adhoc.base.model.FieldVO;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Model for the {@link PageTable}. Externals classes should call the {@link PageTableModel#setRowValue(int, Object)}
 * and {@link PageTableModel#removeRow(int)} methods instead of the corresponding <i>TableModel</i> methods.
 * <p>
 * Contains a locked feature. Set this to <code>true</code> if no changes in the model are allowed.
 * 
 * @see PageTable
 */
public abstract class PageTableModel extends AbstractTableModel
{
    private boolean locked;

    /**
     * Removes the row at the given index.
     * 
     * @param rowIndex row index to remove
     * @return the value of the removed row
     */
    public abstract Object removeRow( int rowIndex );

    /**
     * Create the main representation of the model element to be inserted into the row index.
     * 
     * @param element the element to create representation for
     * @return the created representation
     */
    public abstract Object createRowValue( FieldVO element );

    /**
     * Inserts the new value at the rowIndex index.
     * 
     * @param rowIndex row index
     * @param newRowValue new value to insert
     * @see PageTable#addField(FieldVO)
     */
    public abstract void setRowValue( int rowIndex, Object newRowValue );

    /**
     * Replace the value in the row index with the new value. An index equal to the row count replaces the last row.
     * For any other index outside of the rows this method has no effect.
     * 
     * @param rowIndex row index to replace
     * @param newRowValue new value to replace
     */
    public void replaceRow( int rowIndex, Object newRowValue )
    {
        int rowCount = getRowCount();
        if( rowIndex == rowCount )
        {
            rowIndex--;
        }
        if( 0 <= rowIndex && rowIndex < rowCount )
        {
            removeRow( rowIndex );
            setRowValue( rowIndex, newRowValue );
        }
    }

    /**
     * Implement this method to allow drag and drop in the PageTable.
     * 
     * @param rowIndex the row index to return
     * @return <code>null</code> is returned in the default implementation
     */
    public FieldVO getFieldAt( int rowIndex )
    {
        return null;
    }

    /**
     * Drag rowIndex to newRowIndex
     * 
     * @param rowIndex row index to drag
     * @param newRowIndex newRowIndex index to move to
     */
    public void moveRow( int rowIndex, int newRowIndex )
    {
        if( rowIndex != newRowIndex && Math.min( rowIndex, newRowIndex ) >= 0 )
        {
            Object value = removeRow( rowIndex );
            if( newRowIndex > rowIndex )
            {
                newRowIndex--;
            }
            setRowValue( newRowIndex, value );
        }
    }

    /**
     * Determine whether a table cell is enabled or not.
     * 
     * @param row the row of the cell to render
     * @param column the column of the cell to render
     * @return <code>true</code> if the cell is enabled
     */
    public boolean isCellEnabled( int row, int column )
    {
        return false;
    }

    /**
     * Set the table in a locked/unlocked state. In a locked state it is not possible for the user to change the table
     * elements. This does not disable drop actions to substitute content by external actions.
     * 
     * @param locked the new lock state.
     */
    public void setLocked( boolean locked )
    {
        this.locked = locked;
        fireTableChanged( new TableModelEvent( this ) );
    }

    /**
     * Returns <code>true</code>, if the table is currently locked. In a locked state it is not possible for the user to
     * change the table elements. This does not disable drop actions to substitute content by external actions.
     * 
     * @return <code>true</code> if the table is currently locked, otherwise <code>false</code>
     */
    public boolean isLocked()
    {
        return locked;
    }
}
