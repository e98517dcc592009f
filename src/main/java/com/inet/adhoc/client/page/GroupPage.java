package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.adhoc.client.AHWizard;
import com.inet.adhoc.client.gui.SplitPaneStyler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Wizard page for grouping: fields are dragged from the available-fields list on the left into the
 * group table on the right. The table order is the group nesting order.
 */
public class GroupPage extends PageComponent
{
    private FieldList availableFields;

    private DragDropComponent availableFieldsPane;

    private PageTable groupTable;

    private DragDropComponent groupsPane;

    /**
     * The data model.
     */
    private VOList<GroupVO> groupList;

    /**
     * Status text shown if the groups are restricted.
     */
    private String restrictedMessage;

    /**
     * Create a new GroupPage to show and change selection of grouping.
     * 
     * @param wizard the wizard
     */
    public GroupPage( AHWizard wizard )
    {
        super( PageType.Groups, wizard );
        // Starts with an empty list so the table model can report zero rows before setUserChoices
        // is ever called.
        groupList = new VOList<GroupVO>( new ArrayList<GroupVO>() );
        availableFields = new FieldList();
        availableFieldsPane = new DragDropComponent( Msg.getMsg( "Columns.data" ), availableFields, true );
        groupTable = createGroupTable();
        // groupTable must exist before this line, because the pane wraps it.
        groupsPane = new DragDropComponent( Msg.getMsg( "Groups.groups" ), groupTable, false );
        restrictedMessage = Msg.getMsg( "SumDialog.Groups.Restricted" );

        // Set layout
        setLayout( new BorderLayout() );
        JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
        SplitPaneStyler.style( splitPane );
        splitPane.setDividerLocation( 200 );
        splitPane.setLeftComponent( availableFieldsPane );
        splitPane.setRightComponent( groupsPane );
        add( splitPane, BorderLayout.CENTER );

        availableFields.addListener( groupTable );
        availableFields.setShowAliases( wizard.isDataViewMode() );
    }

    private PageTable createGroupTable()
    {
        groupTable = new PageTable( createGroupTableModel(), this );
        TableColumnModel cm = groupTable.getColumnModel();

        // column: FieldName
        cm.getColumn( 0 ).setCellRenderer( new DefaultTableCellRenderer()
        {

            /**
             * displays a field name
             * 
             * @param table the table.
             * @param value the field object.
             * @param selected if set to true, this cell is selected.
             * @param hasFocus if true, render cell appropriately.
             * @param row the row of the cell to render.
             * @param column the column of the cell to render.
             * @return the component used for drawing.
             */
            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean selected,
                                                            boolean hasFocus, int row, int column )
            {
                FieldVO fieldVO = (FieldVO)value;
                JLabel comp =
                    (JLabel)super.getTableCellRendererComponent( table, value, selected, hasFocus, row, column );
                comp.setIcon( AHClientUtils.getIcon( fieldVO ) );
                comp.setText( fieldVO.getDisplayName( getAhWizard().isDataViewMode() ) );
                // Indents each row by 6 px per level to show nesting, capped at level 9. For
                // example, row 0 gets a left inset of 1, row 3 gets 19, and row 12 gets 55, the
                // same as row 9.
                comp.setBorder( new EmptyBorder( 1, 1 + Math.min( row, 9 ) * 6, 1, 1 ) );
                return comp;
            }
        } );

        // column: group by
        cm.getColumn( 1 ).setCellRenderer( new DefaultTableCellRenderer()
        {

            /**
             * display icons for date/time fields where the kind of group by can be chosen.
             * 
             * @param table the table.
             * @param value the field object.
             * @param selected if set to true, this cell is selected.
             * @param hasFocus if true, render cell appropriately.
             * @param row the row of the cell to render.
             * @param column the column of the cell to render.
             * @return the component used for drawing.
             */
            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean selected,
                                                            boolean hasFocus, int row, int column )
            {
                super.getTableCellRendererComponent( table, value, selected, hasFocus, row, column );
                setHorizontalAlignment( CENTER );
                // The model returns null for this column, so the group is looked up by row instead
                // of taken from value.
                GroupVO group = getGroupAt( row );
                // The date icon marks the cell where a time period or interval can be chosen.
                // Groups on other fields show an empty cell.
                if ( column == 1 && group != null && group.containsDateTimeField() )
                {
                    setIcon( PageIcons.dateIcon );
                }
                else
                {
                    setIcon( null );
                }
                return this;
            }
        } );
        cm.getColumn( 1 ).setMaxWidth( 20 );
        AHClientUtils.SortOrderProvider sortOrderProvider = new AHClientUtils.SortOrderProvider()
        {

            @Override
            public GroupVO.SortOrder getSortOrder( JTable tab, int row, int column )
            {
                GroupVO group = getGroupAt( row );
                return ( group != null && column == 2 ? group.getSortOrder() : null );
            }
        };
        cm.getColumn( 2 ).setCellRenderer( AHClientUtils.createSortColumnRenderer( sortOrderProvider ) );
        cm.getColumn( 2 ).setMaxWidth( 20 );

        groupTable.addMouseListener( new MouseAdapter()
        {

            /**
             * on click within the group by or sort column, open a popup menu.
             * 
             * @param event the mouse event.
             */
            @Override
            public void mousePressed( MouseEvent event )
            {
                PageTable table = (PageTable)event.getSource();
                // rowAtPoint returns -1 below the last row. getGroupAt then yields null, so no
                // popup opens.
                int row = table.rowAtPoint( event.getPoint() );
                int column = table.columnAtPoint( event.getPoint() );
                if ( column == 1 || column == 2 )
                {
                    // Captured by the menu listener. The chosen value is applied to the group that
                    // was under the click when the mouse was pressed.
                    final GroupVO group = getGroupAt( row );
                    if ( group != null )
                    {
                        ActionListener onMenuSelect = new ActionListener()
                        {

                            /**
                             * set the chosen sort order, time period or interval type for the group.
                             * 
                             * @param event the action event.
                             */
                            @Override
                            public void actionPerformed( ActionEvent event )
                            {
                                // read the chosen value from the menu item and apply
                                Object object = ( (JComponent)event.getSource() ).getClientProperty( "KEY_VALUE" );
                                if ( object instanceof GroupVO.SortOrder )
                                {
                                    group.setSortOrder( (GroupVO.SortOrder)object );
                                }
                                else if ( object instanceof GroupVO.TimePeriod )
                                {
                                    group.setGroupingByTimePeriod( (GroupVO.TimePeriod)object );
                                }
                                else if ( object instanceof GroupVO.IntervalType )
                                {
                                    group.setIntervalType( (GroupVO.IntervalType)object );
                                }
                                // Redraws the icon columns for the new setting and tells page
                                // listeners that the choices changed.
                                table.getPageModel().fireTableDataChanged();
                                firePageChanged();
                            }
                        };
                        SortPeriodPopupMenu popup = null;
                        // A click in column 1 on a non-date/time group leaves popup null, so
                        // nothing is shown.
                        if ( column == 1 && group.containsDateTimeField() )
                        {
                            popup =
                                SortPeriodPopupMenu.getPeriodMenu( onMenuSelect, group.getGroupingByTimePeriod(),
                                                                   group.getIntervalType(), group.getField()
                                                                                                 .getValueType() );
                        }
                        else if ( column == 2 )
                        {
                            popup = SortPeriodPopupMenu.getSortMenu( onMenuSelect, group.getSortOrder(), true );
                        }
                        if ( popup != null )
                        {
                            Rectangle cellRect = table.getCellRect( row, column, true );
                            // Opens the menu just below the clicked cell.
                            popup.show( table, cellRect.x, cellRect.y + cellRect.height );
                        }
                    }
                }
            }
        } );
        groupTable.configureHandleColumn( 3 );
        groupTable.setHandleColumn( 0 );
        return groupTable;
    }

    private PageTableModel createGroupTableModel()
    {
        return new PageTableModel()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public int getColumnCount()
            {
                // Columns are 0 field, 1 group-by icon, 2 sort icon and 3 the one passed to
                // configureHandleColumn.
                return 4;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int getRowCount()
            {
                return groupList.getSize();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object getValueAt( int rowIndex, int columnIndex )
            {
                // Only column 0 carries a value. The renderers of columns 1 and 2 fetch the group
                // by row themselves.
                switch ( columnIndex )
                {
                    case 0:
                        GroupVO group = getGroupAt( rowIndex );
                        return group == null ? null : group.getField();
                }
                return null;
            }

            @Override
            public Object createRowValue( FieldVO fieldVO )
            {
                // Wraps a dropped field in a new GroupVO, which becomes the row object.
                return new GroupVO( fieldVO );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void setRowValue( int index, Object value )
            {
                GroupVO fieldOrder = (GroupVO)value;
                // Inserts and shifts later groups down. index may range from 0 to the current
                // size.
                groupList.getVOList().add( index, fieldOrder );
            }

            @Override
            public Object removeRow( int row )
            {
                // Returns the removed GroupVO. Per List.remove, an out-of-range row throws
                // IndexOutOfBoundsException.
                return groupList.getVOList().remove( row );
            }
        };
    }

    /**
     * get the group object at a given row.
     * 
     * @param rowIndex the row index.
     * @return the group or null if not available.
     */
    private GroupVO getGroupAt( int rowIndex )
    {
        // Any out-of-range index, including -1, yields null instead of throwing.
        if ( rowIndex < 0 || rowIndex >= groupList.getSize() )
        {
            return null;
        }
        return groupList.getVOList().get( rowIndex );
    }

    /**
     * sets the available fields.
     * 
     * @param pageData as VOList of FieldVO objects.
     */
    @Override
    public void setPageData( VO pageData )
    {
        // The page is read-only only when this property is an XMLSerializableBoolean holding true.
        // A missing value or any other value leaves it editable.
        Object clientProperty = getClientProperty( "KEY_READY_REPORT" );
        boolean readOnly = clientProperty instanceof XMLSerializableBoolean
            && ( (XMLSerializableBoolean)clientProperty ).getValue();
        groupTable.getPageModel().setLocked( readOnly );
        groupsPane.setStatusText( readOnly ? restrictedMessage : DragDropComponent.DROP_TEXT );

        VOList list = (VOList)pageData;
        ArrayList<FieldVO> fieldList = new ArrayList<FieldVO>();
        if ( list != null && list.getSize() > 0 )
        {
            for ( FieldVO fieldVO : (List<FieldVO>)list.getVOList() )
            {
                // Binary fields are never offered for grouping.
                if ( !fieldVO.isTypeOf( FieldVO.BINARY ) )
                {
                    fieldList.add( fieldVO );
                }
            }
        }
        availableFields.setFields( fieldList.toArray( new FieldVO[0] ), getAhWizard().isDataViewMode() );
    }

    /**
     * returns a VOList object with modified group objects.
     * 
     * @return the selected group choices.
     */
    @Override
    public VO getUserChoices()
    {
        // Returns the model object itself, so it reflects every later edit made in the table.
        return groupList;
    }

    /**
     * sets a VOList object with initial group objects.
     * 
     * @param userData the user choices as VOList with GroupVO objects.
     */
    @Override
    public void setUserChoices( VO userData )
    {
        VOList list = (VOList)userData;
        // A null or empty list is replaced by a fresh ArrayList, so the model never holds null.
        groupList.setVOList( list == null || list.getSize() == 0 ? new ArrayList<GroupVO>() : list.getVOList() );
    }

}
