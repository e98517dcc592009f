/*
 * Builds the wizard page where the user lays out a crosstab. The left side of a split pane holds a
 * field list, and the right side holds three drag-and-drop tables (column groups, row groups and
 * summary values), an options grid of six check boxes and a hint picture. Every table model reads
 * and edits the lists of the shared CrosstabVO held in crosstab, so drops, removals and popup-menu
 * edits change it directly and then call firePageChanged. setUserChoices replaces that object and
 * loads the check boxes from its properties. getUserChoices returns a copy with the check-box
 * states written back as three column/row property pairs, and setPageData supplies the fields the
 * user can pick from.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.CrosstabProperties;
import com.inet.adhoc.base.model.CrosstabVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.adhoc.client.AHWizard;
import com.inet.adhoc.client.gui.SplitPaneStyler;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * This component represents the Crosstab Setup Page.
 */
public class CrosstabPage extends PageComponent
{

    /**
     * Source list of selectable fields. A double-click on a field appends a sum to the data table,
     * and its model is what the data table checks to see whether a sum's field is still available.
     */
    private FieldList fieldList;

    private DragDropComponent fieldsComponent;

    /**
     * Table of column groups whose model reads and writes crosstab.getColumns() and accepts at
     * most 9 groups.
     */
    private PageTable columnsTable;

    private DragDropComponent columnsComponent;

    /**
     * Table of row groups whose model reads and writes crosstab.getRows() and accepts at most 9
     * groups.
     */
    private PageTable rowsTable;

    private DragDropComponent rowsComponent;

    /**
     * Table of summary values. It shows one placeholder row while crosstab holds no sums.
     */
    private PageTable dataTable;

    private DragDropComponent dataComponent;

    /**
     * Hint pictures swapped in by DropHintPanel: noneIcon when no target is highlighted, and the
     * others for the target being hovered or dragged over.
     */
    private Icon noneIcon;

    private Icon dataIcon;

    /**
     * Hit area for the data target in the hint picture's own pixel coordinates, spanning x 51 to
     * 137 and y 61 to 112.
     */
    private Polygon dataZone;

    private Icon columnsIcon;

    /**
     * Columns hit area with the same x span as the data area but y 35 to 60, so it sits directly
     * above the data area.
     */
    private Polygon columnsZone;

    private Icon rowsIcon;

    /**
     * Rows hit area spanning x 12 to 50 and y 61 to 112, directly left of the data area.
     */
    private Polygon rowsZone;

    /**
     * Each pair of check boxes (column box, row box) stands for one CrosstabProperties value. The
     * pairs are only written into a crosstab in getUserChoices.
     */
    private JCheckBox emptyColumnsBox;

    private JCheckBox emptyRowsBox;

    private JCheckBox totalsColumnsBox;

    private JCheckBox totalsRowsBox;

    private JCheckBox headerColumnsBox;

    private JCheckBox headerRowsBox;

    /**
     * Model edited in place by all three table models and their popup handlers, and replaced as a
     * whole by setUserChoices.
     */
    private CrosstabVO crosstab;

    /**
     * Initialize a page.
     *
     * @param wizard the wizard
     */
    public CrosstabPage( AHWizard wizard )
    {
        super( PageType.Crosstab, wizard );
        fieldList = new FieldList();
        fieldsComponent = new DragDropComponent( Msg.getMsg( "Columns.data" ), fieldList, true );
        columnsTable = createColumnsTable();
        columnsComponent = new DragDropComponent( Msg.getMsg( "Crosstab.Columns" ), columnsTable, false );
        rowsTable = createRowsTable();
        rowsComponent = new DragDropComponent( Msg.getMsg( "Crosstab.Rows" ), rowsTable, false );
        dataTable = createDataTable();
        dataComponent = new DragDropComponent( Msg.getMsg( "Crosstab.Data" ), dataTable, false );
        // The icons must be loaded before createLayoutPane runs, because DropHintPanel initialises
        // its current picture from noneIcon when it is constructed.
        noneIcon = AHClientUtils.getImageIcon( "crosstab_none.png" );
        dataIcon = AHClientUtils.getImageIcon( "crosstab_data.png" );
        // Each zone is a closed five-point rectangle whose last point repeats the first.
        dataZone = new Polygon( new int[]{ 51, 137, 137, 51, 51 }, new int[]{ 61, 61, 112, 112, 61 }, 5 );
        columnsIcon = AHClientUtils.getImageIcon( "crosstab_columns.png" );
        columnsZone = new Polygon( new int[]{ 51, 137, 137, 51, 51 }, new int[]{ 35, 35, 60, 60, 35 }, 5 );
        rowsIcon = AHClientUtils.getImageIcon( "crosstab_rows.png" );
        rowsZone = new Polygon( new int[]{ 12, 50, 50, 12, 12 }, new int[]{ 61, 61, 112, 112, 61 }, 5 );
        emptyColumnsBox = new JCheckBox();
        emptyRowsBox = new JCheckBox();
        totalsColumnsBox = new JCheckBox();
        totalsRowsBox = new JCheckBox();
        headerColumnsBox = new JCheckBox();
        headerRowsBox = new JCheckBox();

        columnsComponent.setName( "compColumns" );
        rowsComponent.setName( "compRows" );
        dataComponent.setName( "compData" );
        emptyColumnsBox.setName( "cbEmptyCol" );
        emptyRowsBox.setName( "cbEmptyRow" );
        totalsColumnsBox.setName( "cbTotalsCol" );
        totalsRowsBox.setName( "cbTotalsRow" );
        headerColumnsBox.setName( "cbHeaderCol" );
        headerRowsBox.setName( "cbHeaderRow" );

        // Starts with an empty model until setUserChoices supplies one. The table models read this
        // field on every call, so they see any later replacement.
        crosstab = new CrosstabVO();

        setLayout( new BorderLayout() );
        // Must run after all three drop components exist, since DropHintPanel attaches its drag
        // listener to them in its constructor.
        Component layoutPane = createLayoutPane();
        JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
        SplitPaneStyler.style( splitPane );
        splitPane.setLeftComponent( fieldsComponent );
        splitPane.setRightComponent( layoutPane );
        add( splitPane, BorderLayout.CENTER );
        addFieldActivationListener();
        // The field list shows names according to the wizard's data-view mode, the same mode the
        // tables use for display names.
        fieldList.setShowAliases( wizard.isDataViewMode() );
    }

    private void addFieldActivationListener()
    {
        // A double-click on a field in the list adds it as a new sum at the end of the data table,
        // without dragging.
        fieldList.addMouseListener( new MouseAdapter()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public void mouseClicked( MouseEvent e )
            {
                // Only double or higher click counts add a sum, so single clicks are left to
                // selection.
                if( e.getClickCount() > 1 )
                {
                    int index = fieldList.locationToIndex( e.getPoint() );
                    // locationToIndex gives -1 when there is no cell to hit, for example on an
                    // empty list.
                    if( index != -1 )
                    {
                        Object obj = fieldList.getModel().getElementAt( index );
                        // Entries of the list model that are not FieldVO are skipped.
                        if( obj instanceof FieldVO )
                        {
                            PageTableModel pageModel = dataTable.getPageModel();
                            // The insertion index is the current sum count, so the new sum goes to
                            // the end. With no sums the index is 0, and the model's empty-case
                            // branch appends it.
                            int rowCount = crosstab.getSums().size();
                            // createRowValue builds a SumVO whose name is generated against the
                            // names of the existing sums.
                            Object rowValue = pageModel.createRowValue( (FieldVO)obj );
                            pageModel.setRowValue( rowCount, rowValue );
                            dataTable.scrollToBottom();
                            // The table is refreshed first, then the wizard is told the page
                            // changed.
                            pageModel.fireTableDataChanged();
                            firePageChanged();
                        }
                    }
                }
            }
        } );
    }

    /**
     * Add all components to their place and returns the container for them.
     *
     * @return the container
     */
    private Component createLayoutPane()
    {
        // Two layout columns: a filling one for the tables and 200 pixels for the hint picture.
        // The rows are 80, 80 and 100 pixels for the three drop targets, plus the options panel at
        // its preferred height.
        TableComponent panel = new TableComponent(
            new double[][]{ { TableLayoutConstants.FILL, 200.0 }, { 80.0, 80.0, 100.0, TableLayoutConstants.PREFERRED } } )
        {
            @Override
            public Dimension getPreferredSize()
            {
                // The width is pinned to 550. Because the horizontal scrollbar is turned off, the
                // scroll pane can only scroll vertically.
                return new Dimension( 550, super.getPreferredSize().height );
            }
        };

        TableLayout layout = new TableLayout();
        panel.setVGap( 5 );
        panel.setHGap( 10 );
        panel.setLayout( layout );
        panel.add( columnsComponent, "0,0,f,c" );
        panel.add( rowsComponent, "0,1,f,c" );
        panel.add( dataComponent, "0,2,f,c" );
        panel.add( createOptionsPanel(), "0,3,f,c" );
        // The hint panel spans column 1 across all four rows and fills its cell.
        panel.add( new DropHintPanel().createPanel(), "1,0,1,3,f,f" );
        JScrollPane scroll = new JScrollPane( panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        // Height of the columns component's title label. It becomes the top inset of the vertical
        // scrollbar.
        int topMarginHight = columnsComponent.getLabTitle().getPreferredSize().height;
        // the vertical scrollbar starts below the height of the title label
        JScrollBar vs = scroll.getVerticalScrollBar();
        vs.setBorder( new EmptyBorder( topMarginHight, 0, 0, 0 )
        {
            @Override
            public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
            {
                // The inset strip is filled with the scrollbar's background colour, so the gap
                // above the track is painted.
                g.setColor( getBackground() );
                g.fillRect( x, y, width, top );
            }
        } );
        scroll.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
        scroll.setViewportBorder( new EmptyBorder( 0, 0, 0, 0 ) );
        return scroll;
    }

    /**
     * Creates a table with the colors assigned to each item
     *
     * @return the table
     */
    private PageTable createColumnsTable()
    {
        // Five table columns: 0 is a colour swatch, 1 is the field name and serves as the handle
        // column, 2 is the date-grouping icon, 3 is the sort-order icon, and 4 is passed to
        // configureHandleColumn. Only columns 2 and 3 react to clicks.
        PageTableModel model = createColumnsModel();
        PageTable table = new PageTable( model, this );
        table.setRowHeight( 20 );
        TableColumnModel columnModel = table.getColumnModel();
        // Column 0 draws the same fixed colour swatch on every row and is at most 20 pixels wide.
        columnModel.getColumn( 0 )
            .setCellRenderer( AHClientUtils.createIconRenderer( new ChartPage.ColorIcon( new Color( 0xf6, 0xde, 0xb8 ) ) ) );
        columnModel.getColumn( 0 ).setMaxWidth( 20 );
        columnModel.getColumn( 2 ).setCellRenderer( new DefaultTableCellRenderer()
        {
            /**
             * {@inheritDoc}
             */
            public Component getTableCellRendererComponent( JTable t, Object value, boolean isSelected,
                                                            boolean hasFocus, int row, int column )
            {
                super.getTableCellRendererComponent( t, value, isSelected, hasFocus, row, column );
                setHorizontalAlignment( SwingConstants.CENTER );
                GroupVO groupVO = null;
                // A row index beyond the current group list yields no group, so no icon is drawn
                // for that row.
                if( row < crosstab.getColumns().size() )
                {
                    groupVO = crosstab.getColumns().get( row );
                }
                // The date icon marks groups that contain a date/time field. Only those rows open
                // a period menu when column 2 is clicked.
                if( column == 2 && groupVO != null && groupVO.containsDateTimeField() )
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
        columnModel.getColumn( 2 ).setMaxWidth( 20 );
        final AHClientUtils.SortOrderProvider sortProvider = new AHClientUtils.SortOrderProvider()
        {
            // Supplies the sort order drawn in column 3. It returns null for other columns and for
            // rows without a group.
            public GroupVO.SortOrder getSortOrder( JTable t, int row, int column )
            {
                GroupVO groupVO = null;
                if( row < crosstab.getColumns().size() )
                {
                    groupVO = crosstab.getColumns().get( row );
                }
                if( groupVO != null && column == 3 )
                {
                    return groupVO.getSortOrder();
                }
                return null;
            }
        };
        columnModel.getColumn( 3 ).setCellRenderer( AHClientUtils.createSortColumnRenderer( sortProvider ) );
        columnModel.getColumn( 3 ).setMaxWidth( 20 );
        table.setHandleColumn( 1 );
        table.configureHandleColumn( 4 );
        // A press opens a popup below the pressed cell. Column 2 opens a time-period menu for
        // date/time groups, and column 3 opens a sort menu.
        table.addMouseListener( new MouseAdapter()
        {
            public void mousePressed( MouseEvent e )
            {
                int rowIndex = table.rowAtPoint( e.getPoint() );
                int columnIndex = table.columnAtPoint( e.getPoint() );
                // A press outside any row gives -1 and is ignored, as are presses on columns 0, 1
                // and 4.
                if( ( columnIndex == 2 || columnIndex == 3 ) && rowIndex != -1 )
                {
                    final int row = rowIndex;
                    final GroupVO vo = crosstab.getColumns().get( row );
                    // Menu items carry their chosen value in the KEY_VALUE client property. The
                    // value's type decides whether the sort order, the time period or the interval
                    // type of the captured group changes.
                    ActionListener l = new ActionListener()
                    {
                        public void actionPerformed( ActionEvent e )
                        {
                            Object newValue = ( (JComponent)e.getSource() ).getClientProperty( "KEY_VALUE" );
                            if( newValue instanceof GroupVO.SortOrder )
                            {
                                vo.setSortOrder( (GroupVO.SortOrder)newValue );
                            }
                            else if( newValue instanceof GroupVO.TimePeriod )
                            {
                                vo.setGroupingByTimePeriod( (GroupVO.TimePeriod)newValue );
                            }
                            else if( newValue instanceof GroupVO.IntervalType )
                            {
                                vo.setIntervalType( (GroupVO.IntervalType)newValue );
                            }
                            // After any change the table repaints and the wizard is notified.
                            table.getPageModel().fireTableDataChanged();
                            firePageChanged();
                        }
                    };
                    SortPeriodPopupMenu menu = null;
                    // A column-2 press on a group without a date/time field leaves menu null, so
                    // no popup appears.
                    if( columnIndex == 2 && vo.containsDateTimeField() )
                    {
                        menu = SortPeriodPopupMenu.getPeriodMenu( l, vo.getGroupingByTimePeriod(),
                            vo.getIntervalType(), vo.getField().getValueType() );
                    }
                    else if( columnIndex == 3 )
                    {
                        menu = SortPeriodPopupMenu.getSortMenu( l, vo.getSortOrder(), true );
                    }
                    if( menu != null )
                    {
                        // The popup is placed at the lower-left corner of the cell, in the table's
                        // coordinates.
                        Rectangle rect = table.getCellRect( row, columnIndex, true );
                        menu.show( table, rect.x, rect.y + rect.height );
                    }
                }
            }
        } );
        return table;
    }

    /**
     * Column-group model backed directly by crosstab.getColumns(). Only column 1 has a value, the
     * field's display name; the other columns are drawn by renderers.
     */
    private PageTableModel createColumnsModel()
    {
        PageTableModel model = new PageTableModel()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public Object getValueAt( int rowIndex, int columnIndex )
            {
                if( columnIndex == 1 )
                {
                    return crosstab.getColumns().get( rowIndex ).getField()
                        .getDisplayName( getAhWizard().isDataViewMode() );
                }
                return null;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int getRowCount()
            {
                return crosstab.getColumns().size();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int getColumnCount()
            {
                return 5;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void setRowValue( int insertionRow, Object rowValue )
            {
                List<GroupVO> list = crosstab.getColumns();
                // Groups beyond 9 are dropped: when 9 are already present the add is skipped and
                // the list and the title stay unchanged.
                if( list.size() < 9 )
                {
                    list.add( insertionRow, (GroupVO)rowValue );
                    // Example: adding the 9th group makes the size 9, so the title gets the
                    // maximum-reached note. Adding the 8th resets the title to plain text.
                    updateLabelText( columnsComponent, "Crosstab.Columns", list.size(), 9 );
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object removeRow( int row )
            {
                List<GroupVO> list = crosstab.getColumns();
                GroupVO vo = list.remove( row );
                // Removing a group when 9 are present leaves 8, which restores the plain title.
                updateLabelText( columnsComponent, "Crosstab.Columns", list.size(), 9 );
                return vo;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object createRowValue( FieldVO fieldVO )
            {
                // A dropped field becomes a new group that wraps it.
                return new GroupVO( fieldVO );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public FieldVO getFieldAt( int row )
            {
                // Rows out of range, including -1, give null instead of an exception.
                if( row >= 0 && row < getRowCount() )
                {
                    return crosstab.getColumns().get( row ).getField();
                }
                return null;
            }
        };
        return model;
    }

    /**
     * Same layout and click behaviour as the columns table, but bound to crosstab.getRows() and
     * with its own swatch colour.
     */
    private PageTable createRowsTable()
    {
        PageTableModel model = createRowsModel();
        PageTable table = new PageTable( model, this );
        table.setRowHeight( 20 );
        TableColumnModel columnModel = table.getColumnModel();
        columnModel.getColumn( 0 ).setCellRenderer( AHClientUtils
            .createIconRenderer( new ChartPage.ColorIcon( new Color( 0xc6, 0xc8, 0xfa ) ) ) );
        columnModel.getColumn( 0 ).setMaxWidth( 20 );
        columnModel.getColumn( 2 ).setCellRenderer( new DefaultTableCellRenderer()
        {
            /**
             * {@inheritDoc}
             */
            public Component getTableCellRendererComponent( JTable t, Object value, boolean isSelected,
                                                            boolean hasFocus, int row, int column )
            {
                super.getTableCellRendererComponent( t, value, isSelected, hasFocus, row, column );
                setHorizontalAlignment( SwingConstants.CENTER );
                GroupVO groupVO = null;
                // Rows past the end of the row-group list get no group and so no icon.
                if( row < crosstab.getRows().size() )
                {
                    groupVO = crosstab.getRows().get( row );
                }
                if( column == 2 && groupVO != null && groupVO.containsDateTimeField() )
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
        columnModel.getColumn( 2 ).setMaxWidth( 20 );
        final AHClientUtils.SortOrderProvider sortProvider = new AHClientUtils.SortOrderProvider()
        {
            public GroupVO.SortOrder getSortOrder( JTable t, int row, int column )
            {
                GroupVO groupVO = null;
                if( row < crosstab.getRows().size() )
                {
                    groupVO = crosstab.getRows().get( row );
                }
                if( groupVO != null && column == 3 )
                {
                    return groupVO.getSortOrder();
                }
                return null;
            }
        };
        // Column 3 draws each row group's sort order through the shared sort renderer.
        columnModel.getColumn( 3 ).setCellRenderer( AHClientUtils.createSortColumnRenderer( sortProvider ) );
        columnModel.getColumn( 3 ).setMaxWidth( 20 );
        table.setHandleColumn( 1 );
        table.configureHandleColumn( 4 );
        table.addMouseListener( new MouseAdapter()
        {
            public void mousePressed( MouseEvent e )
            {
                int rowIndex = table.rowAtPoint( e.getPoint() );
                int columnIndex = table.columnAtPoint( e.getPoint() );
                // As in the columns table, only presses on columns 2 or 3 inside a row open a
                // menu.
                if( ( columnIndex == 2 || columnIndex == 3 ) && rowIndex != -1 )
                {
                    final int row = rowIndex;
                    final GroupVO vo = crosstab.getRows().get( row );
                    ActionListener l = new ActionListener()
                    {
                        public void actionPerformed( ActionEvent e )
                        {
                            Object newValue = ( (JComponent)e.getSource() ).getClientProperty( "KEY_VALUE" );
                            if( newValue instanceof GroupVO.SortOrder )
                            {
                                vo.setSortOrder( (GroupVO.SortOrder)newValue );
                            }
                            else if( newValue instanceof GroupVO.TimePeriod )
                            {
                                vo.setGroupingByTimePeriod( (GroupVO.TimePeriod)newValue );
                            }
                            else if( newValue instanceof GroupVO.IntervalType )
                            {
                                vo.setIntervalType( (GroupVO.IntervalType)newValue );
                            }
                            table.getPageModel().fireTableDataChanged();
                            firePageChanged();
                        }
                    };
                    SortPeriodPopupMenu menu = null;
                    if( columnIndex == 2 && vo.containsDateTimeField() )
                    {
                        menu = SortPeriodPopupMenu.getPeriodMenu( l, vo.getGroupingByTimePeriod(),
                            vo.getIntervalType(), vo.getField().getValueType() );
                    }
                    else if( columnIndex == 3 )
                    {
                        menu = SortPeriodPopupMenu.getSortMenu( l, vo.getSortOrder(), true );
                    }
                    if( menu != null )
                    {
                        Rectangle rect = table.getCellRect( row, columnIndex, true );
                        menu.show( table, rect.x, rect.y + rect.height );
                    }
                }
            }
        } );
        return table;
    }

    /**
     * Row-group model mirroring the column-group model. It works on crosstab.getRows(), updates
     * the Rows title and applies the same cap of 9 groups.
     */
    private PageTableModel createRowsModel()
    {
        PageTableModel model = new PageTableModel()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public Object getValueAt( int rowIndex, int columnIndex )
            {
                if( columnIndex == 1 )
                {
                    return crosstab.getRows().get( rowIndex ).getField()
                        .getDisplayName( getAhWizard().isDataViewMode() );
                }
                return null;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int getRowCount()
            {
                return crosstab.getRows().size();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int getColumnCount()
            {
                return 5;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void setRowValue( int insertionRow, Object rowValue )
            {
                List<GroupVO> list = crosstab.getRows();
                // A 10th row group is ignored, so the list stays at 9 entries.
                if( list.size() < 9 )
                {
                    list.add( insertionRow, (GroupVO)rowValue );
                    updateLabelText( rowsComponent, "Crosstab.Rows", list.size(), 9 );
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object removeRow( int row )
            {
                List<GroupVO> list = crosstab.getRows();
                GroupVO vo = list.remove( row );
                // Going from 9 row groups to 8 restores the plain Rows title.
                updateLabelText( rowsComponent, "Crosstab.Rows", list.size(), 9 );
                return vo;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object createRowValue( FieldVO fieldVO )
            {
                return new GroupVO( fieldVO );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public FieldVO getFieldAt( int row )
            {
                if( row >= 0 && row < getRowCount() )
                {
                    return crosstab.getRows().get( row ).getField();
                }
                return null;
            }
        };
        return model;
    }

    /**
     * Creates a table with the colors assigned to each item
     *
     * @return the table
     */
    private PageTable createDataTable()
    {
        // Four table columns: 0 is a swatch, 1 is the sum name and serves as the handle column, 2
        // is the sum-settings icon, and 3 is passed to configureHandleColumn.
        PageTableModel model = createDataModel();
        PageTable table = new PageTable( model, this )
        {
            @Override
            public Component prepareRenderer( final TableCellRenderer renderer, int row, int column )
            {
                // Styles the placeholder row shown while there are no sums. Column 1 gets the
                // invalid background colour, and every column after 0 is disabled.
                final Component c = super.prepareRenderer( renderer, row, column );
                boolean hasNoSums = crosstab.getSums().isEmpty();
                if( column == 1 )
                {
                    c.setBackground( hasNoSums ? FilterPage.NumberTextField.INVALID_COLOR : getBackground() );
                }
                else
                if( column == 2 )
                {
                    // Column 2 also keeps the enabled state its own renderer chose, so it is
                    // enabled only when sums exist and the sum's field is still available.
                    c.setEnabled( !hasNoSums && c.isEnabled() );
                }
                else if( column > 0 )
                {
                    c.setEnabled( !hasNoSums );
                }
                return c;
            }
        };

        TableColumnModel columnModel = table.getColumnModel();
        columnModel.getColumn( 0 ).setCellRenderer( AHClientUtils
            .createIconRenderer( new ChartPage.ColorIcon( new Color( 0xe7, 0xf4, 0xe7 ) ) ) );
        columnModel.getColumn( 0 ).setMaxWidth( 20 );
        columnModel.getColumn( 2 ).setCellRenderer( new DefaultTableCellRenderer()
        {

            {
                // The alignment and icon are set once in the initializer because they are the same
                // for every row.
                setHorizontalAlignment( SwingConstants.CENTER );
                setIcon( PageIcons.sumHeaderIcon );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Component getTableCellRendererComponent( JTable table1, Object value, boolean isSelected,
                                                            boolean hasFocus, int row, int column )
            {
                final int numSums = crosstab.getSums().size();
                // The bound check skips the placeholder row, where numSums is 0.
                if( row >= 0 && row < numSums )
                {
                    // The settings icon is enabled only while the sum's field is still present in
                    // the current field list.
                    boolean en = AHClientUtils.containsField( crosstab.getSums().get( row ),
                        fieldList.getModel() );
                    setEnabled( en );
                }

                return super.getTableCellRendererComponent( table1, value, isSelected, hasFocus, row, column );
            }
        } );
        columnModel.getColumn( 2 ).setMaxWidth( 20 );
        table.setHandleColumn( 1 );
        table.configureHandleColumn( 3 );
        table.setRowHeight( 20 );
        table.addMouseListener( new MouseAdapter()
        {
            public void mousePressed( MouseEvent e )
            {
                // The placeholder row has no sum, so presses are ignored while the list is empty.
                if( hasNoSums() )
                {
                    return;
                }

                final int rowIndex = table.rowAtPoint( e.getPoint() );
                final int columnIndex = table.columnAtPoint( e.getPoint() );
                // Only column-2 presses on a sum whose field is still in the field list open the
                // dialog.
                if( columnIndex == 2 && rowIndex != -1
                    && AHClientUtils.containsField( crosstab.getSums().get( rowIndex ),
                    fieldList.getModel() ) )
                {
                    SumVO sumVO = crosstab.getSums().get( rowIndex );

                    // Every FieldVO in the list model is passed to the dialog as an available
                    // field.
                    List<FieldVO> usedFields = new ArrayList<FieldVO>();
                    ListModel lm = fieldList.getModel();
                    for( int i = 0, size = lm.getSize(); i < size; i++ )
                    {
                        Object obj = lm.getElementAt( i );
                        if( obj instanceof FieldVO )
                        {
                            usedFields.add( (FieldVO)obj );
                        }
                    }

                    // Collects the names of all other sums, leaving out the edited sum's own name,
                    // and passes them to the dialog as used names.
                    List<String> usedColumnNames = new ArrayList<String>();
                    for( SumVO sum : crosstab.getSums() )
                    {
                        if( !sumVO.getName().equals( sum.getName() ) )
                        {
                            usedColumnNames.add( sum.getName() );
                        }
                    }

                    ActionListener listener = new ActionListener()
                    {
                        public void actionPerformed( ActionEvent e )
                        {
                            // A null result leaves the list untouched. Otherwise the result
                            // replaces the sum at the row index captured when the dialog opened.
                            SumDialog dialog = (SumDialog)e.getSource();
                            SumVO updatedSum = dialog.getResult();
                            if( updatedSum != null )
                            {
                                crosstab.getSums().set( rowIndex, updatedSum );
                                table.getPageModel().fireTableDataChanged();
                                firePageChanged();
                            }
                        }
                    };
                    // The dialog receives sumVO.copy(). The list entry itself is only replaced
                    // inside the listener above.
                    SumDialog dialog = SumDialog.createDialog(
                        SwingUtilities.getWindowAncestor( CrosstabPage.this ), listener, sumVO.copy(),
                        usedColumnNames.toArray( new String[0] ), usedFields, null,
                        getAhWizard().isDataViewMode() );
                    dialog.disableEditing();

                    // The window is placed below the pressed cell. The point is converted to
                    // screen coordinates because a dialog's location is given in screen space.
                    Rectangle rect = table.getCellRect( rowIndex, columnIndex, true );
                    Point p = new Point( rect.x, rect.y + rect.height );
                    SwingUtilities.convertPointToScreen( p, table );
                    dialog.setLocation( p );
                    dialog.setVisible( true );
                }
            }
        } );
        return table;
    }

    /**
     * Sum model backed by crosstab.getSums(). With no sums it reports one placeholder row, which
     * has no value or field and returns nothing when removed.
     */
    private PageTableModel createDataModel()
    {
        PageTableModel model = new PageTableModel()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public Object getValueAt( int rowIndex, int columnIndex )
            {
                if( hasNoSums() )
                {
                    return null;
                }
                if( columnIndex == 1 )
                {
                    return crosstab.getSums().get( rowIndex ).getName();
                }
                return null;
            }


            /**
             * {@inheritDoc}
             */
            @Override
            public int getRowCount()
            {
                if( hasNoSums() )
                {
                    // Example: with an empty sum list getRowCount gives 1, while getValueAt and
                    // getFieldAt give null for that row.
                    return 1; // one empty row is shown when there are no sums
                }
                return crosstab.getSums().size();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int getColumnCount()
            {
                return 4;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void setRowValue( int insertionRow, Object rowValue )
            {
                // With no sums the insertion index may point past the placeholder row, so the sum
                // is appended instead. Without this, list.add(1, x) on an empty list would throw
                // IndexOutOfBoundsException.
                if( hasNoSums() )
                {
                    crosstab.getSums().add( (SumVO)rowValue );
                    return;
                }
                List<SumVO> sums = crosstab.getSums();
                sums.add( insertionRow, (SumVO)rowValue );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object removeRow( int row )
            {
                // The placeholder row cannot be removed and yields null. Otherwise the sum at the
                // given index is taken out of the list.
                return hasNoSums() ? null : crosstab.getSums().remove( row );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object createRowValue( FieldVO fieldVO )
            {
                // New sums are built with the default locale and the wizard's data-view mode.
                SumVO sumVO = new SumVO( fieldVO, Locale.getDefault(), getAhWizard().isDataViewMode() );
                List<String> usedNames = new ArrayList<String>();
                for( SumVO sum : crosstab.getSums() )
                {
                    usedNames.add( sum.getName() );
                }

                // The names of all current sums are passed in so the generated name can be checked
                // against them before it is stored on the new sum.
                String localizedName = SumVO.generateLocalizedName( sumVO, usedNames.toArray( new String[0] ),
                    getAhWizard().isDataViewMode(), Locale.getDefault() );
                sumVO.setName( localizedName );
                return sumVO;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public FieldVO getFieldAt( int row )
            {
                if( !hasNoSums() && row >= 0 && row < getRowCount() )
                {
                    // A sum reports its first field as its source field. This is what the
                    // drag-and-drop side reads back for a row.
                    return crosstab.getSums().get( row ).getFirstField();
                }
                return null;
            }
        };
        return model;
    }

    /**
     * True while the sum list is empty. It drives the placeholder row and turns off the data
     * table's settings dialog.
     */
    private boolean hasNoSums()
    {
        return crosstab.getSums().isEmpty();
    }

    /**
     * Picture beside the tables that highlights the drop target under the mouse or under a drag,
     * numbered 0 for none, 1 for columns, 2 for rows and 3 for data. The same number also sets the
     * highlight colour of the matching drop component.
     */
    private class DropHintPanel extends JPanel
    {

        /**
         * Horizontal shift of the picture inside the panel. updateHighlight subtracts it before
         * testing a point against the zones.
         */
        private int iconOffset = 25;

        /**
         * Current target number. setHighlight does nothing when a new number equals it.
         */
        private int highlighted = 0;

        private Icon hintIcon = noneIcon;

        /**
         * Application-wide mouse-motion listener, registered only between addNotify and
         * removeNotify.
         */
        private AWTEventListener listener;

        public DropHintPanel()
        {
            enableEvents( AWTEvent.MOUSE_MOTION_EVENT_MASK );

            listener = new AWTEventListener()
            {
                public void eventDispatched( AWTEvent event )
                {
                    // Moves and drags anywhere in the application arrive here. updateHighlight
                    // uses the event source to tell which area the pointer is over.
                    if( event.getID() == MouseEvent.MOUSE_MOVED || event.getID() == MouseEvent.MOUSE_DRAGGED )
                    {
                        updateHighlight( (MouseEvent)event );
                    }
                }
            };

            ActionListener dragMouseListener = new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    Object source = e.getSource();
                    // DRAG_EXIT clears the highlight. DRAG_ENTER picks the target by matching the
                    // source against each drop component or its view component.
                    if( "DRAG_EXIT".equals( e.getActionCommand() ) )
                    {
                        setHighlight( 0 );
                    }
                    else if( "DRAG_ENTER".equals( e.getActionCommand() ) )
                    {
                        if( source == columnsComponent || source == columnsComponent.getViewComponent() )
                        {
                            setHighlight( 1 );
                        }
                        else if( source == rowsComponent || source == rowsComponent.getViewComponent() )
                        {
                            setHighlight( 2 );
                        }
                        else if( source == dataComponent || source == dataComponent.getViewComponent() )
                        {
                            setHighlight( 3 );
                        }
                    }
                }
            };
            // One listener instance serves all three drop targets.
            columnsComponent.setDragMouseListener( dragMouseListener );
            rowsComponent.setDragMouseListener( dragMouseListener );
            dataComponent.setDragMouseListener( dragMouseListener );
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
            // The listener is registered only while the panel is displayable and removed again in
            // removeNotify, so the toolkit stops delivering to it once the panel leaves the
            // hierarchy.
            Toolkit.getDefaultToolkit().addAWTEventListener( listener, AWTEvent.MOUSE_MOTION_EVENT_MASK );
        }

        @Override
        public void removeNotify()
        {
            Toolkit.getDefaultToolkit().removeAWTEventListener( listener );
            super.removeNotify();
        }

        @Override
        protected void paintComponent( Graphics g )
        {
            super.paintComponent( g );
            // Paints the current hint picture at the icon offset, aligned to the top.
            hintIcon.paintIcon( this, g, iconOffset, 0 );
        }

        private void updateHighlight( MouseEvent e )
        {
            // The point is in the coordinates of the event's source component.
            Point p = e.getPoint();
            int num = 0;

            Object source = e.getSource();
            if( source == this )
            {
                // Example: a move at panel point (100, 50) becomes (75, 50), which lies inside the
                // columns zone (x 51 to 137, y 35 to 60) and gives 1.
                p.x -= iconOffset; // respect the icon offset
                if( columnsZone.contains( p ) )
                {
                    num = 1;
                }
                else if( rowsZone.contains( p ) )
                {
                    num = 2;
                }
                else if( dataZone.contains( p ) )
                {
                    num = 3;
                }
            }
            else if( source == columnsComponent.getScrollPane() || source == columnsComponent.getViewComponent() )
            {
                num = 1;
            }
            else if( source == rowsComponent.getScrollPane() || source == rowsComponent.getViewComponent() )
            {
                num = 2;
            }
            else if( source == dataComponent.getScrollPane() || source == dataComponent.getViewComponent() )
            {
                num = 3;
            }

            setHighlight( num );
        }

        private void setHighlight( int num )
        {
            // Only a change of target swaps the picture, updates the three component colours and
            // repaints.
            if( highlighted != num )
            {
                highlighted = num;
                switch( highlighted )
                {
                    case 0:
                        hintIcon = noneIcon;
                        break;
                    case 1:
                        hintIcon = columnsIcon;
                        break;
                    case 2:
                        hintIcon = rowsIcon;
                        break;
                    case 3:
                        hintIcon = dataIcon;
                        break;
                }
                // At most one component gets a colour. The others are reset with null, and all
                // three are reset for 0.
                columnsComponent.setHighlightColor( highlighted == 1 ? Color.ORANGE : null );
                rowsComponent.setHighlightColor( highlighted == 2 ? Color.BLUE : null );
                dataComponent.setHighlightColor( highlighted == 3 ? Color.GREEN : null );
                repaint();
            }
        }

        /**
         * Wraps the panel with a one-space label on top, so the picture starts one text line
         * lower, and puts it inside a scroll pane with both scrollbars turned off.
         */
        Component createPanel()
        {
            JPanel topAligned = new JPanel( new BorderLayout() );
            topAligned.add( new JLabel( " " ), BorderLayout.NORTH );
            topAligned.add( new JScrollPane( this, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER ), BorderLayout.CENTER );
            return topAligned;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VO getUserChoices()
    {
        // Works on crosstab.copy() rather than on crosstab itself. Each check-box pair is written
        // as a column flag and a row flag under its property key.
        CrosstabVO result = crosstab.copy();
        result.setCrosstabProperties( CrosstabProperties.SUPPRESS_IF_EMPTY,
            new CrosstabProperties( emptyColumnsBox.isSelected(),
                emptyRowsBox.isSelected() ) );
        result.setCrosstabProperties( CrosstabProperties.SUPPRESS_TOTALS,
            new CrosstabProperties( totalsColumnsBox.isSelected(),
                totalsRowsBox.isSelected() ) );
        result.setCrosstabProperties( CrosstabProperties.TOTALS_IN_HEADER,
            new CrosstabProperties( headerColumnsBox.isSelected(),
                headerRowsBox.isSelected() ) );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData( VO pageData )
    {
        VOList list = (VOList)pageData;
        // A null or empty list gives an empty field list. Otherwise every element is treated as a
        // FieldVO and shown in the wizard's data-view naming mode.
        if( list == null || list.getSize() == 0 )
        {
            fieldList.setFields( new FieldVO[0], getAhWizard().isDataViewMode() );
        }
        else
        {
            FieldVO[] tableFields = (FieldVO[])list.getVOList().toArray( new FieldVO[0] );
            fieldList.setFields( tableFields, getAhWizard().isDataViewMode() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserChoices( VO userData )
    {
        // The given object is kept as it is, so the tables edit it directly afterwards. Null
        // starts a fresh CrosstabVO.
        crosstab = userData == null ? new CrosstabVO() : (CrosstabVO)userData;
        // For each property, the column box takes its column flag and the row box takes its row
        // flag.
        CrosstabProperties crosstabProperties = crosstab.getCrosstabProperties( CrosstabProperties.SUPPRESS_IF_EMPTY );
        emptyColumnsBox.setSelected( crosstabProperties.isColumnProperty() );
        emptyRowsBox.setSelected( crosstabProperties.isRowProperty() );
        crosstabProperties = crosstab.getCrosstabProperties( CrosstabProperties.SUPPRESS_TOTALS );
        totalsColumnsBox.setSelected( crosstabProperties.isColumnProperty() );
        totalsRowsBox.setSelected( crosstabProperties.isRowProperty() );
        crosstabProperties = crosstab.getCrosstabProperties( CrosstabProperties.TOTALS_IN_HEADER );
        headerColumnsBox.setSelected( crosstabProperties.isColumnProperty() );
        headerRowsBox.setSelected( crosstabProperties.isRowProperty() );
    }

    /**
     * Creates the panel with the options for columns and rows.
     *
     * @return the option panel.
     */
    private Component createOptionsPanel()
    {
        // Grid of a 200-pixel label column and two check-box columns headed Columns and Rows, with
        // a header row followed by one row per option.
        double[] columns = new double[]{ 200.0, TableLayoutConstants.PREFERRED, TableLayoutConstants.PREFERRED };
        double[] rows = new double[]{ TableLayoutConstants.PREFERRED, TableLayoutConstants.PREFERRED,
            TableLayoutConstants.PREFERRED, TableLayoutConstants.PREFERRED, };
        TableLayout layout = new TableLayout( columns, rows );
        layout.setHGap( 10 );

        JPanel panel = new JPanel( layout );

        // The heading text is wrapped in HTML so the label renders it bold.
        JLabel label = new JLabel( "<html><b>"
            + Msg.getMsg( "Crosstab.Columns" ) + "</b></html>" );
        panel.add( label, "1,0,c,c" );
        label = new JLabel( "<html><b>" + Msg.getMsg( "Crosstab.Rows" )
            + "</b></html>" );
        panel.add( label, "2,0,c,c" );

        label = new JLabel( Msg.getMsg( "Crosstab.suppressIfEmpty" ) );
        panel.add( label, "0,1,l,c" );
        panel.add( emptyColumnsBox, "1,1,c,c" );
        panel.add( emptyRowsBox, "2,1,c,c" );

        label = new JLabel( Msg.getMsg( "Crosstab.suppressGrandTotal" ) );
        panel.add( label, "0,2,l,c" );
        panel.add( totalsColumnsBox, "1,2,c,c" );
        panel.add( totalsRowsBox, "2,2,c,c" );

        label = new JLabel( Msg.getMsg( "Crosstab.totalsOnTop" ) );
        panel.add( label, "0,3,l,c" );
        panel.add( headerColumnsBox, "1,3,c,c" );
        panel.add( headerRowsBox, "2,3,c,c" );

        return panel;
    }

    /**
     * Updates a drop component's title only at the limit. Example with maxFields 9: a count of 8
     * restores the plain title, and a count of 9 appends the maximum-reached note. All other
     * counts leave the text unchanged.
     */
    private void updateLabelText( JComponent component, String messageKey, int fieldCount, int maxFields )
    {
        // The first label found in the component's subtree is taken as its title. If none is
        // found, nothing changes.
        JLabel label = findLabel( component );
        if( label != null )
        {
            // show a message when this field reached its limit
            if( fieldCount == maxFields - 1 )
            {
                label.setText( Msg.getMsg( messageKey ) );
            }
            if( fieldCount == maxFields )
            {
                label.setText( Msg.getMsg( messageKey ) + " (" + Msg.getMsg( "Crosstab.maxReached" ) + ")" );
            }
        }
    }

    /**
     * Depth-first search over the children in order, descending into each JComponent before moving
     * to the next sibling. It returns the first JLabel it meets, or null if the subtree has none.
     */
    private JLabel findLabel( JComponent component )
    {
        for( int i = 0; i < component.getComponentCount(); i++ )
        {
            Component subComp = component.getComponent( i );
            if( subComp instanceof JLabel )
            {
                return (JLabel)subComp;
            }
            if( subComp instanceof JComponent )
            {
                JLabel closer = findLabel( (JComponent)subComp );
                if( closer != null )
                {
                    return closer;
                }
            }
        }
        return null;
    }
}
