/*
 * Builds the column page of the report wizard. Here the user drags fields from a field list into a
 * column table and a sort table, and picks a format or sort order per row from popup menus. An
 * optional ruler below the tables shows column markers against the page layout. Both table models
 * read and write one shared ColumnVO held in columnData. The column model keeps the ruler's
 * markers in step with every insert, remove and move. setUserChoices loads that object and sets up
 * the ruler, and getUserChoices copies the ruler's layout back. The zoom listener is attached to
 * the Toolkit only between addNotify and removeNotify.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.ColumnVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.FormattedFieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.LayoutVO;
import com.inet.adhoc.base.model.SortVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.adhoc.client.AHWizard;
import com.inet.adhoc.client.gui.SplitPaneStyler;
import com.inet.guilib.GUIUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * The page for the column tab. It allows to define the columns of the report, their sorting and formatting. Optionally
 * the page contains also a preview ruler, which informs about the layout of the report.
 */
public class ColumnPage extends PageComponent {

    /**
     * Number format menu entries are built once at class load and shared by every instance.
     * Date/time entries are built on each click because they depend on the field's value type.
     */
    private static LabeledValue[] numberFormats = createNumberFormats();

    /**
     * Source list of draggable fields, filled by setPageData; the column table is registered as
     * its listener in the constructor.
     */
    private FieldList fieldList;

    private DragDropComponent dataPanel;

    private PageTable columnTable;

    private PageTable sortTable;

    private RulerPanel ruler;

    /**
     * Model behind both tables. setUserChoices can replace the object, so the models and helpers
     * always read through this field instead of keeping their own reference.
     */
    private ColumnVO columnData;

    /**
     * Fixed at construction; decides whether the ruler is hosted, listens to zoom and contributes
     * its layout in getUserChoices.
     */
    private boolean viewerVisible;

    private String rulerErrorText;

    private DragDropComponent sortPanel;

    private DragDropComponent columnsPanel;

    private JPanel rulerHost;

    /**
     * Stays null when the ruler is not used; Toolkit takes no action for a null listener, so
     * addNotify and removeNotify need no check.
     */
    private PropertyChangeListener zoomListener;

    /**
     * @param ahWizard the wizard this page belongs to
     * @param isViewerVisible true if the preview ruler is used
     */
    public ColumnPage( AHWizard ahWizard, boolean isViewerVisible )
    {
        super( PageType.Column, ahWizard );
        fieldList = new FieldList();
        dataPanel = new DragDropComponent( Msg.getMsg( "Columns.data" ), fieldList, true );
        // The tables are created before columnsPanel and the ruler exist. Code inside them that
        // touches those fields runs only later, or checks for null.
        columnTable = createColumnTable();
        sortTable = createSortTable();
        rulerErrorText = Msg.getMsg( "Columns.rulerError" );
        columnsPanel = new DragDropComponent( Msg.getMsg( "Columns.columns" ), columnTable, false );
        sortPanel = new DragDropComponent( Msg.getMsg( "Columns.sorting" ), sortTable, false );
        ruler = new RulerPanel( columnTable );
        // Null layout, so the ruler's position and size are set by hand here and in the zoom
        // listener.
        rulerHost = new JPanel( null )
        {
            @Override
            protected void paintChildren( Graphics g )
            {
                // Centers the ruler until a zoom event has placed it. For example, host width 800
                // and ruler width 600 give x = 100, and a ruler wider than the host is pinned at
                // 0.
                if( ruler.getClientProperty( "zoom" ) == null )
                {
                    ruler.setLocation( Math.max( 0, (getWidth() - ruler.getWidth()) / 2 ), 0 );
                }
                super.paintChildren( g );
            }

            @Override
            public Dimension getPreferredSize()
            {
                Dimension d = super.getPreferredSize();
                // The preferred height follows the ruler, so the south area collapses to 0 when
                // the ruler is hidden.
                d.height = ruler.isVisible() ? ruler.getHeight() : 0;
                return d;
            }
        };

        columnData = new ColumnVO();

        columnsPanel.setName( "ColumnPage.columnsComp" );
        sortPanel.setName( "ColumnPage.sortComp" );
        ruler.setName( "ruler" );
        viewerVisible = isViewerVisible;
        fieldList.addListener( columnTable );
        // In data view mode the field list shows aliases, matching the display names used by the
        // table renderers.
        fieldList.setShowAliases( ahWizard.isDataViewMode() );
        setLayout( new BorderLayout() );
        // SplitPane will share the space between the panels
        JSplitPane dataPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
        JSplitPane dataColumnPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
        SplitPaneStyler.style( dataPane );
        SplitPaneStyler.style( dataColumnPane );

        // Starts the field list at 200 pixels wide. Extra width goes 20 % to it and 80 % to the
        // inner pane, which splits it evenly between columns and sorting.
        dataPane.setDividerLocation( 200 );
        dataPane.setResizeWeight( .2 );
        dataColumnPane.setResizeWeight( .5 );
        dataPane.setLeftComponent( dataPanel );
        dataPane.setRightComponent( dataColumnPane );
        dataColumnPane.setLeftComponent( columnsPanel );
        dataColumnPane.setRightComponent( sortPanel );
        add( dataPane, BorderLayout.CENTER );
        if( isViewerVisible )
        {
            rulerHost.add( ruler );
            // Width starts at 0; setUserChoices gives the ruler its real width from the page
            // layout, and 35 is the fixed ruler height used throughout.
            ruler.setBounds( 0, 0, 0, 35 );
            add( rulerHost, BorderLayout.SOUTH );

            // we need to recalculate the ruler if the zoom has changed or the viewport has moved
            zoomListener = new PropertyChangeListener()
            {
                @Override
                public void propertyChange( PropertyChangeEvent e )
                {
                    JComponent viewer = (JComponent)e.getSource();
                    // Toolkit property events are global to the application, so only a viewer in
                    // the same window as this page may move this ruler.
                    if( SwingUtilities.getWindowAncestor( viewer ) == SwingUtilities.getWindowAncestor( ColumnPage.this ) )
                    {
                        Float newZoom = (Float)e.getNewValue();
                        Rectangle viewport = viewer.getVisibleRect();
                        // Maps the top-left corner of the viewer's visible area into host
                        // coordinates. x aligns the ruler with the page's left edge, and y becomes
                        // the top of the highlighted band.
                        Point pos = SwingUtilities.convertPoint( viewer, new Point( 0, viewport.y ), rulerHost );
                        // Repeated events with unchanged zoom, position and height are ignored,
                        // which avoids needless revalidation and repaint.
                        if( ruler.getScale() != newZoom.floatValue() || ruler.getLocation().x != pos.x
                            || ruler.getHighlightHeight() != viewport.height )
                        {
                            // Once set, this property stops paintChildren from re-centering the
                            // ruler over the viewer-based position.
                            ruler.putClientProperty( "zoom", Boolean.TRUE );
                            ruler.setScale( newZoom.floatValue() );
                            ruler.setBounds( pos.x, 0, viewer.getWidth() + 1, 35 );
                            ruler.setHighlightTop( pos.y );
                            ruler.setHighlightHeight( viewport.height );
                            rulerHost.revalidate();
                            rulerHost.repaint();
                        }
                    }
                }
            };
        }
        // Markers dragged by the user change the page, and may create or clear an overflow, so the
        // status text is refreshed too.
        ruler.addPropertyChangeListener( "PROPERTY_RULER_CHANGED_BY_USER", new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent ignored )
            {
                firePageChanged();
                updateFormatStatus();
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNotify()
    {
        super.addNotify();
        Toolkit.getDefaultToolkit().addPropertyChangeListener( "VIEWER_PAGE_VIEW", zoomListener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeNotify()
    {
        Toolkit.getDefaultToolkit().removePropertyChangeListener( "VIEWER_PAGE_VIEW", zoomListener );
        super.removeNotify();
    }

    private PageTable createColumnTable()
    {
        // Drops into the column list depend only on whether the columns panel is enabled.
        // setUserChoices sets that flag from the ColumnVO. The null check covers the time before
        // columnsPanel is assigned in the constructor.
        columnTable = new PageTable( createColumnModel(), this )
        {
            @Override
            public boolean acceptsField( FieldVO field )
            {
                return columnsPanel != null && columnsPanel.isEnabled();
            }
        };
        TableColumnModel columnTableModel = columnTable.getColumnModel();
        columnTableModel.getColumn( 0 ).setCellRenderer( new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
                                                            boolean hasFocus, int row, int column )
            {
                // Column 0 values are the FieldVO objects returned by the model's getValueAt.
                FieldVO field = (FieldVO)value;
                JLabel comp =
                    (JLabel)super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
                comp.setIcon( AHClientUtils.getIcon( field ) );
                comp.setText( field.getDisplayName( getAhWizard().isDataViewMode() ) );
                return comp;
            }
        } );
        columnTableModel.getColumn( 1 ).setCellRenderer( new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
                                                            boolean hasFocus, int row, int column )
            {
                // Reads the format from the row's FormattedFieldVO instead of the boxed Integer
                // value. Types that do not allow several formats show an empty cell.
                FormattedFieldVO f = getFormattedField( row );
                if( f != null )
                {
                    int valueType = f.getField().getValueType();
                    if( FormattedFieldVO.allowMultipleFormat( valueType ) )
                    {
                        value = FormattedFieldVO.toString( f.getFormat(), valueType );
                    }
                    else
                    {
                        value = "";
                    }
                }
                return super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
            }
        } );
        columnTable.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                // rowAtPoint gives -1 below the last row. isCellEnabled then returns false, so
                // formattedField, which is null there, is never used.
                final int row = columnTable.rowAtPoint( e.getPoint() );
                final int col = columnTable.columnAtPoint( e.getPoint() );
                final FormattedFieldVO formattedField = getFormattedField( row );

                if( col == 1 && columnTable.getPageModel().isCellEnabled( row, col ) )
                {
                    // Client property key under which each menu item carries its format code.
                    final String KEY_FORMAT = "KEY_FORMAT"; //$NON-NLS-1$
                    final Rectangle rect = columnTable.getCellRect( row, col, true );
                    // One listener serves every item: it reads the item's format code, stores it
                    // on the row, redraws the whole table and reports the page change.
                    ActionListener l = new ActionListener()
                    {
                        @Override
                        public void actionPerformed( ActionEvent p_e )
                        {
                            JMenuItem mi = (JMenuItem)p_e.getSource();
                            Integer f = (Integer)mi.getClientProperty( KEY_FORMAT );
                            formattedField.setFormat( f.intValue() );
                            columnTable.getPageModel().fireTableDataChanged();
                            firePageChanged();
                        }
                    };
                    JPopupMenu pop = GUIUtilities.createPopupMenu();
                    int type = formattedField.getField().getValueType();
                    // Date/time fields get a list filtered for their exact type, and every other
                    // enabled field gets the shared number formats.
                    LabeledValue[] formats =
                        FormattedFieldVO.isDateTimeFieldType( type ) ? createDateTimeFormats( type ) : numberFormats;
                    for( LabeledValue lv : formats )
                    {
                        JMenuItem mi = new JMenuItem( lv.getLabel() );
                        mi.addActionListener( l );
                        mi.putClientProperty( KEY_FORMAT, lv.getKey() );
                        // Marks the item whose format code equals the row's current format.
                        SortPeriodPopupMenu.updateItemIcon( mi, formattedField.getFormat() == lv.getKey() );
                        pop.add( mi );
                    }
                    // Opens the menu directly below the clicked cell.
                    pop.show( columnTable, rect.x, rect.y + rect.height );
                }
            }
        } );
        columnTable.setHandleColumn( 0 );
        columnTable.configureHandleColumn( 2 );
        return columnTable;
    }

    private PageTableModel createColumnModel()
    {
        return new PageTableModel()
        {
            // Set only during a move. While it is set, setRowValue and removeRow leave the ruler
            // alone; after the move, the marker is shifted once with moveMarker.
            private boolean moving = false;

            @Override
            public void moveRow( int fromIndex, int toIndex )
            {
                // A move requested while another move is running just delegates, so the ruler
                // marker is moved only by the outer call.
                if( canNotify() )
                {
                    try
                    {
                        moving = true;
                        super.moveRow( fromIndex, toIndex );
                        // Same-index moves and negative indexes leave the ruler untouched; for
                        // example, moving row 2 to 0 calls moveMarker(2, 0).
                        if( fromIndex != toIndex && Math.min( fromIndex, toIndex ) >= 0 )
                        {
                            ruler.moveMarker( fromIndex, toIndex );
                        }
                    }
                    finally
                    {
                        // Cleared in finally so that a failing move doesn't leave later inserts
                        // and removes without ruler updates.
                        moving = false;
                    }
                }
                else
                {
                    super.moveRow( fromIndex, toIndex );
                }
            }

            public int getColumnCount()
            {
                // Column 0 holds the field and column 1 the format. Column 2 has no value here and
                // is set up as the handle column in createColumnTable.
                return 3;
            }

            public int getRowCount()
            {
                return columnData.getColumns().size();
            }

            public Object getValueAt( int rowIndex, int columnIndex )
            {
                FormattedFieldVO ff = getFormattedField( rowIndex );
                if( ff != null )
                {
                    FieldVO field = ff.getField();
                    if( columnIndex == 0 )
                    {
                        return field;
                    }
                    else if( columnIndex == 1 )
                    {
                        // The boxed format is returned for completeness, but the format renderer
                        // reads the FormattedFieldVO directly.
                        return Integer.valueOf( ff.getFormat() );
                    }
                }
                return null;
            }

            public boolean isCellEnabled( int rowIndex, int columnIndex )
            {
                // Only the format column can be enabled, and only for date/time or number fields.
                // The -1 check covers clicks outside the rows, and any other index must be a valid
                // row.
                if( columnIndex == 1 && rowIndex != -1 )
                {
                    FieldVO field = getFormattedField( rowIndex ).getField();
                    return (FormattedFieldVO.isDateTimeFieldType( field.getValueType() ) || FormattedFieldVO.isNumberFieldType( field.getValueType() ) );
                }
                return false;
            }

            public Object createRowValue( FieldVO field )
            {
                // new column without a format as default
                return new FormattedFieldVO( field, FormattedFieldVO.UNFORMATTED );
            }

            public void setRowValue( int index, Object value )
            {
                // The size is taken before the add, so insertMarker receives the old count. For
                // example, inserting at 1 into 3 columns calls insertMarker(1, 3) and leaves 4
                // columns.
                int count = columnData.getColumns().size();
                columnData.getColumns().add( index, (FormattedFieldVO)value );
                if( canNotify() )
                {
                    ruler.insertMarker( index, count );
                    updateFormatStatus();
                    ruler.repaint();
                }
            }

            public Object removeRow( int index )
            {
                // The old count is captured before the removal as well; removing index 0 of 4
                // columns calls removeMarker(0, 4).
                int count = columnData.getColumns().size();
                Object obj = columnData.getColumns().remove( index );
                if( canNotify() )
                {
                    ruler.removeMarker( index, count );
                    updateFormatStatus();
                    ruler.repaint();
                }
                return obj;
            }

            /**
             * @return null if rowIndex is not a correct index element of the columns list, else it returns its associated fieldVO
             */
            public FieldVO getFieldAt( int rowIndex )
            {
                // Guarded so that out-of-range indexes yield null instead of an exception.
                if( rowIndex >= 0 && rowIndex < getRowCount() )
                {
                    return getFormattedField( rowIndex ).getField();
                }
                return null;
            }

            private boolean canNotify()
            {
                return !moving;
            }
        };
    }

    /**
     * Linear scan comparing fields with equals; the sort model uses it to keep each field in the
     * sort list at most once.
     */
    private boolean isFieldSorted( FieldVO field )
    {
        for( SortVO s : columnData.getSortFields() )
        {
            if( s.getField().equals( field ) )
            {
                return true;
            }
        }
        return false;
    }

    private PageTable createSortTable()
    {
        sortTable = new PageTable( createSortModel(), this )
        {
            @Override
            public boolean acceptsField( FieldVO field )
            {
                // Unlike the column table, sorting accepts any non-null field except binary ones,
                // whether or not the column list is enabled.
                return field != null && !field.isTypeOf( FieldVO.BINARY );
            }
        };

        TableColumnModel columnTableModel = sortTable.getColumnModel();
        columnTableModel.getColumn( 0 ).setCellRenderer( new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
                                                            boolean hasFocus, int row, int column )
            {
                FieldVO field = (FieldVO)value;
                JLabel comp =
                    (JLabel)super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
                comp.setText( field.getDisplayName( getAhWizard().isDataViewMode() ) );
                comp.setIcon( AHClientUtils.getIcon( field ) );
                return comp;
            }
        } );

        // Supplies a sort order only for column 1 of an existing row; for every other cell the
        // renderer gets null.
        AHClientUtils.SortOrderProvider sortProperties = new AHClientUtils.SortOrderProvider()
        {
            public GroupVO.SortOrder getSortOrder( JTable table2, int row, int column )
            {
                SortVO sortField = getSortField( row );
                return sortField != null && column == 1 ? sortField.getSortOrder() : null;
            }
        };
        TableCellRenderer orderColumnRenderer = AHClientUtils.createSortColumnRenderer( sortProperties );
        columnTableModel.getColumn( 1 ).setCellRenderer( orderColumnRenderer );
        // Column 1 only shows an order icon, so it is kept narrow.
        columnTableModel.getColumn( 1 ).setMaxWidth( 20 );

        sortTable.setHandleColumn( 0 );
        sortTable.configureHandleColumn( 2 );

        sortTable.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                JTable table = (JTable)e.getSource();
                int col = sortTable.columnAtPoint( e.getPoint() );
                int row = sortTable.rowAtPoint( e.getPoint() );
                if( col == 1 )
                {
                    // Null for rows outside the list, so clicks below the last row open no menu.
                    final SortVO sortField = getSortField( row );
                    if( sortField != null )
                    {
                        ActionListener listener = new ActionListener()
                        {
                            public void actionPerformed( ActionEvent e )
                            {
                                JComponent popItem = (JComponent)e.getSource();
                                // The clicked item carries its sort order under KEY_VALUE; the
                                // order is stored on the row, the table is redrawn and the page is
                                // marked changed.
                                Object value = popItem.getClientProperty( "KEY_VALUE" );
                                sortField.setSortOrder( (GroupVO.SortOrder)value );
                                sortTable.getPageModel().fireTableDataChanged();
                                firePageChanged();
                            }
                        };
                        GroupVO.SortOrder sortOrder = sortField.getSortOrder();
                        Rectangle bounds = table.getCellRect( row, col, true );
                        // The menu is built with the row's current order passed in and shown below
                        // the clicked cell.
                        JPopupMenu pop = SortPeriodPopupMenu.getSortMenu( listener, sortOrder, false );
                        pop.show( table, bounds.x, bounds.y + bounds.height );
                    }
                }
            }
        } );
        return sortTable;
    }

    private PageTableModel createSortModel()
    {
        return new PageTableModel()
        {
            @Override
            public int getColumnCount()
            {
                return 3;
            }

            public int getRowCount()
            {
                return columnData.getSortFields().size();
            }

            public Object getValueAt( int rowIndex, int columnIndex )
            {
                SortVO sf = getSortField( rowIndex );
                // Only the field column has a value; the order column is drawn by the renderer
                // from the SortVO itself.
                if( sf != null && columnIndex == 0 )
                {
                    return sf.getField();
                }
                return null;
            }

            public Object createRowValue( FieldVO field )
            {
                // A field that is already sorted yields null instead of a second SortVO, so each
                // field is sorted at most once.
                if( isFieldSorted( field ) )
                {
                    return null;
                }
                return new SortVO( field );
            }

            public void setRowValue( int index, Object value )
            {
                // The sort list has no ruler markers, so inserts and removes need no notification
                // here.
                columnData.getSortFields().add( index, (SortVO)value );
            }

            public Object removeRow( int index )
            {
                return columnData.getSortFields().remove( index );
            }

            /**
             * @return null if rowIndex is not a correct index element of the sort fields list, else it returns its associated fieldVO
             */
            public FieldVO getFieldAt( int rowIndex )
            {
                // Same bounds guard as in the column model, applied to the sort list.
                if( rowIndex >= 0 && rowIndex < getRowCount() )
                {
                    return getSortField( rowIndex ).getField();
                }
                return null;
            }
        };
    }

    /**
     * Bounds-checked access shared by the renderers, mouse handlers and column model; it returns
     * null for -1 or any index past the end.
     */
    private FormattedFieldVO getFormattedField( int index )
    {
        if( index >= 0 && index < columnData.getColumns().size() )
        {
            return columnData.getColumns().get( index );
        }
        return null;
    }

    /**
     * Same guard for the sort list, returning null outside 0 to size - 1.
     */
    private SortVO getSortField( int index )
    {
        if( index >= 0 && index < columnData.getSortFields().size() )
        {
            return columnData.getSortFields().get( index );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void setPageData( VO pageData )
    {
        // A null page object or a null list clears the field list by passing an empty array.
        VOList vo = (VOList)pageData;
        if( vo != null && vo.getVOList() != null )
        {
            fieldList.setFields( (FieldVO[])vo.getVOList().toArray( new FieldVO[0] ), getAhWizard().isDataViewMode() );
        }
        else
        {
            fieldList.setFields( new FieldVO[0], getAhWizard().isDataViewMode() );
        }
    }

    /**
     * {@inheritDoc}
     */
    public VO getUserChoices()
    {
        // With the ruler in use, its current layout replaces the stored one. Otherwise any layout
        // already in columnData is returned unchanged.
        if( viewerVisible )
        {
            columnData.setLayoutVO( ruler.getPageLayout() );
        }
        return columnData;
    }

    /**
     * {@inheritDoc}
     */
    public void setUserChoices( VO userData )
    {
        ColumnVO choices = (ColumnVO)userData;
        // Null clears the current ColumnVO in place. Any other value is adopted as the shared
        // model, and its flag decides whether columns may be dropped.
        if( choices == null )
        {
            columnData.clear();
        }
        else
        {
            columnData = choices;
            columnsPanel.setEnabled( columnData.isColumnListEnabled() );
        }
        // An active layout shown with the viewer sizes the ruler to the page width in ruler units
        // plus one pixel, and makes it visible.
        LayoutVO layout = columnData.getLayoutVO();
        if( layout != null && layout.isActive() )
        {
            if( viewerVisible )
            {
                ruler.setSize( RulerPanel.toLayoutUnits( layout.getPageWidth() ) + 1, 35 );
                ruler.setVisible( true );
                ruler.setPageLayout( layout );
            }
        }
        else
        {
            // An inactive or missing layout hides the ruler. A present layout is still handed to
            // the ruler, so getUserChoices returns it later.
            ruler.setVisible( false );
            if( layout != null )
            {
                // Remember paper format, when it won't be shown again
                ruler.setPageLayout( layout );
            }
        }
        // Runs after either path so that the status text matches the ruler's new state.
        updateFormatStatus();
    }

    /**
     * Indicates, if there is or not a conflict between the sizes of the columns and the page layout.
     */
    private void updateFormatStatus()
    {
        // An overflow counts only while the ruler is visible; a hidden ruler never shows the
        // error.
        boolean isFormattingChanged = ruler.hasOverflowingMarker() && ruler.isVisible();
        columnsPanel.setStatusText( isFormattingChanged ? rulerErrorText : DragDropComponent.DROP_TEXT );
        // Red marks the conflict, and null clears a previous color when the drop hint is shown
        // again.
        columnsPanel.putClientProperty( "KEY_STATUS_TEXT_COLOR", isFormattingChanged ? Color.RED : null );
    }

    private static LabeledValue[] createNumberFormats()
    {
        List<LabeledValue> formats = new ArrayList<LabeledValue>();
        // Number labels are built with value type -1, since they don't depend on a particular
        // field.
        for( int i : FormattedFieldVO.NUMBER_FORMATS )
        {
            formats.add( new LabeledValue( i, FormattedFieldVO.toString( i, -1 ) ) );
        }
        return formats.toArray( new LabeledValue[formats.size()] );
    }

    private static LabeledValue[] createDateTimeFormats( int valueType )
    {
        List<LabeledValue> formats = new ArrayList<LabeledValue>();
        for( int i : FormattedFieldVO.DATETIME_FORMATS )
        {
            // dates and times each leave out some of the date/time formats
            if( valueType == FieldVO.DATE )
            {
                if( i != FormattedFieldVO.DATETIME_FORMAT_LONG && i != FormattedFieldVO.DATETIME_FORMAT_MEDIUM
                    && i != FormattedFieldVO.DATETIME_FORMAT_SHORT )
                {
                    formats.add( new LabeledValue( i, FormattedFieldVO.toString( i, valueType ) ) );
                }
            }
            else
            {
                if( valueType != FieldVO.TIME || (i != FormattedFieldVO.DATE_FORMAT_LONG
                    && i != FormattedFieldVO.DATE_FORMAT_MEDIUM && i != FormattedFieldVO.DATE_FORMAT_SHORT) )
                {
                    formats.add( new LabeledValue( i, FormattedFieldVO.toString( i, valueType ) ) );
                }
            }
        }
        // Keeps the order of FormattedFieldVO.DATETIME_FORMATS, so menu entries appear in that
        // order.
        return formats.toArray( new LabeledValue[formats.size()] );
    }
}
