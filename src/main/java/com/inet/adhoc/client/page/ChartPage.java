/*
 * Builds the wizard page for configuring a chart: a field list on the left, and on the right a
 * dataset-state combo, single-row category and series tables, a sum table, and a chart-type picker
 * above a diagram that highlights drop zones. Every table model, renderer and listener reads and
 * writes the one ChartVO held in the chart field. setUserChoices can therefore swap it without
 * rebuilding anything. Picking a chart type swaps the combo between a pie model and a bar model,
 * and picking a state shows or hides grouping rows and caps the sum rows. getUserChoices returns a
 * copy of the result.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.ChartVO;
import com.inet.adhoc.base.model.ChartVO.ChartType;
import com.inet.adhoc.base.model.ChartVO.DatasetState;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.GroupVO.IntervalType;
import com.inet.adhoc.base.model.GroupVO.SortOrder;
import com.inet.adhoc.base.model.GroupVO.TimePeriod;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.adhoc.client.AHWizard;

import info.clearthought.layout.TableLayout;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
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
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Page for setting up charts.
 */
public class ChartPage extends PageComponent
{

    /**
     * Icons for the first group of diagrams: a plain one and one per highlighted drop zone.
     * DatasetPanel.iconAt picks among them through the rows of dropTargets.
     */
    private static final Icon barNoneIcon = AHClientUtils.getImageIcon( "chart_single_bar_none.png" );

    private static final Icon barDataIcon = AHClientUtils.getImageIcon( "chart_single_bar_data.png" );

    private static final Icon barCategoryIcon = AHClientUtils.getImageIcon( "chart_single_bar_category.png" );

    /**
     * Closed outline with five points, the last repeating the first, in the diagram icon's own
     * coordinates. It covers x 14 to 22 and y 55 to 112 and is hit-tested by updateHighlight after
     * the mouse point is shifted left by iconOffset.
     */
    private static final Polygon barDataArea = new Polygon( new int[]
    { 14, 22, 22, 14, 14 }, new int[]
    { 55, 55, 112, 112, 55 }, 5 );

    /**
     * Rectangle from x 44 to 119 and y 122 to 131, used as the category drop zone of every bar,
     * line and block row in dropTargets.
     */
    private static final Polygon barCategoryArea = new Polygon( new int[]
    { 44, 119, 119, 44, 44 }, new int[]
    { 122, 122, 131, 131, 122 }, 5 );

    private static final Icon multiBarNoneIcon = AHClientUtils.getImageIcon( "chart_multi_bar_none.png" );

    private static final Icon multiBarDataIcon = AHClientUtils.getImageIcon( "chart_multi_bar_data.png" );

    private static final Icon multiBarCategoryIcon = AHClientUtils.getImageIcon( "chart_multi_bar_category.png" );

    private static final Icon multiBarGroupIcon = AHClientUtils.getImageIcon( "chart_multi_bar_group.png" );

    /**
     * The multi-bar, line and block diagrams share these exact Polygon instances with the
     * single-bar one, so their data and category zones match.
     */
    private static final Polygon multiBarDataArea = barDataArea;

    private static final Polygon multiBarCategoryArea = barCategoryArea;

    /**
     * Outline of 25 points, closed by repeating the first, marking the group drop zone that
     * highlight index 3 tests for the multi-bar diagram.
     */
    private static final Polygon multiBarGroupArea = new Polygon( new int[]
    { 43, 53, 63, 63, 73, 73, 82, 92, 92, 100, 100, 110, 120, 120, 130, 130, 121, 100, 100, 91, 71, 71, 63, 43, 43 },
                                                                 new int[]
                                                                 { 54, 47, 47, 57, 57, 78, 72, 72, 79, 79, 62, 54, 54,
                                                                   89, 89, 105, 112, 112, 107, 112, 112, 107, 112, 112,
                                                                   54 },
                                                                 25 );

    /**
     * Line diagram icons; the group icon appears only in the dropTargets row that has group
     * entries.
     */
    private static final Icon lineNoneIcon = AHClientUtils.getImageIcon( "chart_line_none.png" );

    private static final Icon lineDataIcon = AHClientUtils.getImageIcon( "chart_line_data.png" );

    private static final Icon lineCategoryIcon = AHClientUtils.getImageIcon( "chart_line_category.png" );

    private static final Icon lineGroupIcon = AHClientUtils.getImageIcon( "chart_line_group.png" );

    private static final Polygon lineDataArea = barDataArea;

    private static final Polygon lineCategoryArea = barCategoryArea;

    /**
     * Group drop zone for the line diagram, eight points with the first repeated at the end.
     */
    private static final Polygon lineGroupArea = new Polygon( new int[]
    { 40, 135, 136, 136, 128, 74, 40, 40 }, new int[]
    { 41, 26, 31, 67, 108, 108, 103, 41 }, 8 );

    private static final Icon blockNoneIcon = AHClientUtils.getImageIcon( "chart_block_none.png" );

    private static final Icon blockDataIcon = AHClientUtils.getImageIcon( "chart_block_data.png" );

    private static final Icon blockCategoryIcon = AHClientUtils.getImageIcon( "chart_block_category.png" );

    private static final Icon blockGroupIcon = AHClientUtils.getImageIcon( "chart_block_group.png" );

    private static final Polygon blockDataArea = barDataArea;

    private static final Polygon blockCategoryArea = barCategoryArea;

    /**
     * Group drop zone for the block diagram, seven points with the first repeated at the end.
     */
    private static final Polygon blockGroupArea = new Polygon( new int[]
    { 43, 54, 131, 131, 120, 43, 43 }, new int[]
    { 46, 39, 39, 106, 112, 112, 46 }, 7 );

    /**
     * The pie set has no group icon or group area, so both pie rows of dropTargets hold null there
     * and index 3 never highlights on a pie.
     */
    private static final Icon pieNoneIcon = AHClientUtils.getImageIcon( "chart_pie_none.png" );

    private static final Icon pieDataIcon = AHClientUtils.getImageIcon( "chart_pie_data.png" );

    private static final Icon pieCategoryIcon = AHClientUtils.getImageIcon( "chart_pie_category.png" );

    /**
     * Pie data zone, nine points closed by repeating the first. updateHighlight tests the category
     * zone before this one, so a point inside both counts as category.
     */
    private static final Polygon pieDataArea = new Polygon( new int[]
    { 74, 127, 127, 111, 94, 56, 34, 34, 81 }, new int[]
    { 63, 77, 106, 111, 114, 114, 110, 81, 63 }, 9 );

    /**
     * Pie category zone of 21 points, closed by repeating the first, sharing its first three
     * points with the data zone.
     */
    private static final Polygon pieCategoryArea = new Polygon( new int[]
    { 74, 127, 127, 139, 147, 147, 140, 125, 107, 82, 68, 43, 23, 9, 1, 1, 10, 19, 34, 34, 74 }, new int[]
    { 63, 77, 106, 96, 80, 45, 37, 31, 27, 26, 26, 27, 31, 37, 45, 80, 96, 104, 110, 81, 63 }, 21 );

    /**
     * One row per value of button.getCategory() * 2 + (dragging ? 1 : 0), as computed in
     * DatasetPanel.currentIcons. Entries 2 to 8 are: the plain icon, the category icon and area,
     * the data icon and area, and the group icon and area. iconAt and polygonAt read them by those
     * fixed positions. For example, category 2 with the flag set selects row 5, giving
     * blockGroupIcon and blockGroupArea for highlight index 3.
     */
    private Object[][] dropTargets = {
                                       // Single Bar
                                       {
                                         indexKey( 0 ),
                                         indexKey( 0 ),
                                         barNoneIcon,
                                         barCategoryIcon,
                                         barCategoryArea,
                                         barDataIcon,
                                         barDataArea,
                                         null,
                                         null },

                                       // Multiple Bar
                                       {
                                         indexKey( 0 ),
                                         indexKey( 1 ),
                                         multiBarNoneIcon,
                                         multiBarCategoryIcon,
                                         multiBarCategoryArea,
                                         multiBarDataIcon,
                                         multiBarDataArea,
                                         multiBarGroupIcon,
                                         multiBarGroupArea },

                                       // Single Line
                                       {
                                         indexKey( 1 ),
                                         indexKey( 0 ),
                                         lineNoneIcon,
                                         lineCategoryIcon,
                                         lineCategoryArea,
                                         lineDataIcon,
                                         lineDataArea,
                                         null,
                                         null },

                                       // Multiple Line
                                       {
                                         indexKey( 1 ),
                                         indexKey( 1 ),
                                         lineNoneIcon,
                                         lineCategoryIcon,
                                         lineCategoryArea,
                                         lineDataIcon,
                                         lineDataArea,
                                         lineGroupIcon,
                                         lineGroupArea },

                                       // Single Block
                                       {
                                         indexKey( 2 ),
                                         indexKey( 0 ),
                                         blockNoneIcon,
                                         blockCategoryIcon,
                                         blockCategoryArea,
                                         blockDataIcon,
                                         blockDataArea,
                                         null,
                                         null },

                                       // Multiple Block
                                       {
                                         indexKey( 2 ),
                                         indexKey( 1 ),
                                         blockNoneIcon,
                                         blockCategoryIcon,
                                         blockCategoryArea,
                                         blockDataIcon,
                                         blockDataArea,
                                         blockGroupIcon,
                                         blockGroupArea },

                                       // Single Pie
                                       {
                                         indexKey( 3 ),
                                         indexKey( 0 ),
                                         pieNoneIcon,
                                         pieCategoryIcon,
                                         pieCategoryArea,
                                         pieDataIcon,
                                         pieDataArea,
                                         null,
                                         null },

                                       // Multiple Pie
                                       {
                                         indexKey( 3 ),
                                         indexKey( 1 ),
                                         pieNoneIcon,
                                         pieCategoryIcon,
                                         pieCategoryArea,
                                         pieDataIcon,
                                         pieDataArea,
                                         null,
                                         null } };

    /**
     * Normal border of the category and series tables, put back whenever they are not highlighted.
     */
    private Border gridBorder;

    /**
     * Put on the category table while highlight index 1 is active.
     */
    private Border highlightBorder;

    /**
     * Put on the series table while highlight index 3 is active.
     */
    private Border selectedBorder;

    /**
     * Background for the name cells of a table whose slot is still empty, so the missing choice
     * stands out.
     */
    private Color highlightColor;

    /**
     * Source of draggable fields; a double-click on one of its FieldVO entries adds it to the
     * chart.
     */
    private FieldList fieldList;

    private DragDropComponent fieldsComponent;

    private ChartTypePanel chartTypePanel;

    /**
     * Offered for pie and ring charts; it lacks State_For_Two_Groups, so those charts can never
     * get a series.
     */
    private ComboBoxModel pieStateModel;

    /**
     * Offered for all other chart types, including the two-group state.
     */
    private ComboBoxModel barStateModel;

    /**
     * Its selected item is the dataset state that the page actually uses. getUserChoices, the sum
     * model and the highlight logic read it rather than the chart's own value.
     */
    private JComboBox datasetCombo;

    private PageTable categoryTable;

    private PageTable seriesTable;

    private PageTable sumTable;

    private DragDropComponent dataComponent;

    private TableComponent tableComponent;

    private DatasetPanel datasetPanel;

    /**
     * Shared state behind every table model and renderer. These read the field on each call rather
     * than holding the object.
     */
    private ChartVO chart;

    /**
     * Initialize the page.
     * 
     * @param ahWizard the parent.
     */
    public ChartPage( AHWizard ahWizard )
    {
        super( PageType.Chart, ahWizard );
        // Default table border built from the look and feel's grid color.
        gridBorder = BorderFactory.createLineBorder( UIManager.getColor( "Table.gridColor" ) );
        if( UIManager.getLookAndFeel() != null
            && "com.inet.looks.plastic.PlasticXPLookAndFeel".equals( UIManager.getLookAndFeel().getClass().getName() ) )
        {
            // For that one look and feel, the scroll-pane border of tables is used instead of a
            // plain line.
            gridBorder = UIManager.getBorder( "Table.scrollPaneBorder" );
        }
        highlightBorder = BorderFactory.createLineBorder( Color.ORANGE );
        selectedBorder = BorderFactory.createLineBorder( Color.GREEN );
        // Reuses the invalid-input color of the filter page's number fields for empty required
        // slots.
        highlightColor = FilterPage.NumberTextField.INVALID_COLOR;

        fieldList = new FieldList();
        fieldsComponent = new DragDropComponent( Msg.getMsg( "Columns.data" ), fieldList, true );
        chartTypePanel = new ChartTypePanel();
        pieStateModel = new DefaultComboBoxModel( new DatasetState[] { DatasetState.State_For_All_Records,
                                                                      DatasetState.State_For_Each_Record,
                                                                      DatasetState.State_For_One_Group } );
        barStateModel = new DefaultComboBoxModel( new DatasetState[] { DatasetState.State_For_All_Records,
                                                                      DatasetState.State_For_Each_Record,
                                                                      DatasetState.State_For_One_Group,
                                                                      DatasetState.State_For_Two_Groups } );
        // The combo starts with the bar model; updateDatasetModel swaps it once a chart type is
        // known.
        datasetCombo = new JComboBox( barStateModel );
        categoryTable = buildCategoryTable();
        seriesTable = buildSeriesTable();
        sumTable = buildSumTable();
        // Height is pinned at 100 while the width follows the content, so the data area does not
        // push the layout.
        dataComponent = new DragDropComponent( Msg.getMsg( "Chart.Data" ), sumTable, false )
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public Dimension getPreferredSize()
            {
                Dimension preferredSize = super.getPreferredSize();
                return new Dimension( preferredSize.width, 100 );
            }
        };
        // Must come after the combo and the three tables, which it lays out.
        tableComponent = buildTableComponent();
        // DatasetPanel's constructor wires drag listeners into the category table, series table
        // and data component. Its icon field reads chartTypePanel. All of these must already
        // exist.
        datasetPanel = new DatasetPanel();
        categoryTable.setName( "categoryTable" );
        seriesTable.setName( "seriesTable" );
        dataComponent.setName( "dataComp" );
        chartTypePanel.setName( "chartTypePanel" );
        // Created before bindListeners, whose initial combo selection runs applyDatasetState
        // against the chart.
        chart = new ChartVO();

        setLayout( new BorderLayout() );
        JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
        com.inet.adhoc.client.gui.SplitPaneStyler.style( splitPane );
        splitPane.setDividerLocation( 200 );

        // Left column fills the space with the tables, then a 10 pixel gap, then the right panel
        // at its preferred width.
        double[] col = new double[] { TableLayout.FILL, 10, TableLayout.PREFERRED };
        double[] row = new double[] { TableLayout.FILL };
        TableLayout tableLayout = new TableLayout( col, row );
        tableLayout.setVGap( 5 );
        JPanel settingsPanel = new JPanel( tableLayout );
        settingsPanel.add( tableComponent, "0,0,f,f" );
        settingsPanel.add( buildRightPanel(), "2,0,f,f" );

        splitPane.setLeftComponent( fieldsComponent );
        splitPane.setRightComponent( settingsPanel );
        add( splitPane, BorderLayout.CENTER );

        // Runs last because the listeners reach into every component built above.
        bindListeners();
        // Field names are shown as aliases only when the wizard is in data-view mode.
        fieldList.setShowAliases( ahWizard.isDataViewMode() );
    }

    private void bindListeners()
    {
        // Copies the chosen type and orientation into the chart, then swaps the state model if the
        // type family changed.
        chartTypePanel.addPropertyChangeListener( "PROPERTY_CHART_TYPE", new PropertyChangeListener()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                ChartTypePanel.ChartTypeButton newValue = (ChartTypePanel.ChartTypeButton)evt.getNewValue();
                chart.setChartType( newValue.getChartType() );
                chart.setHorizontal( newValue.isHorizontal() );
                updateDatasetModel();
            }
        } );

        // Shows each DatasetState by its localized message instead of its toString.
        datasetCombo.setRenderer( new DefaultListCellRenderer()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public Component getListCellRendererComponent( JList list,
                                                           Object value,
                                                           int index,
                                                           boolean isSelected,
                                                           boolean cellHasFocus )
            {
                if( value instanceof DatasetState )
                {
                    value = Msg.getMsg( ( (DatasetState)value ).getI18nKey() );
                }
                return super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
            }
        } );
        datasetCombo.addActionListener( new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Writes the new state into the chart and shows or hides the grouping rows.
                applyDatasetState();
                // Keeps the current highlight index but recomputes the row-selecting flag. It is
                // true only when the state is not one of the three that allow several sums, such
                // as State_For_Two_Groups. That picks the odd dropTargets row that carries group
                // icons and areas.
                datasetPanel.setHighlight( datasetPanel.highlightIndex, !allowsMultipleSums( selectedDatasetState() ) );
            }
        } );
        // The listeners above are attached first, so this initial selection follows the same path
        // as a user choice.
        datasetCombo.setSelectedItem( chart.getDatasetState() );

        fieldList.addMouseListener( new MouseAdapter()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public void mouseClicked( MouseEvent e )
            {
                // Only double-clicks act; a single click just selects in the list.
                if( e.getClickCount() > 1 )
                {
                    int index = fieldList.locationToIndex( e.getPoint() );
                    if( index != -1 )
                    {
                        Object o = fieldList.getModel().getElementAt( index );
                        if( o instanceof FieldVO )
                        {
                            DatasetState state = selectedDatasetState();
                            FieldVO field = (FieldVO)o;
                            // Fills slots in order. The category comes first if it is empty and
                            // the state has groups. The series comes next if it is empty and the
                            // state has two groups. Otherwise the field goes to the sums.
                            if( chart.getCategory() == null && hasGroups( state ) )
                            {
                                PageTableModel model = categoryTable.getPageModel();
                                model.setRowValue( 0, model.createRowValue( field ) );
                                model.fireTableDataChanged();
                                firePageChanged();
                            }
                            else if( chart.getSeries() == null && hasTwoGroups( state ) )
                            {
                                PageTableModel model = seriesTable.getPageModel();
                                model.setRowValue( 0, model.createRowValue( field ) );
                                model.fireTableDataChanged();
                                firePageChanged();
                            }
                            else
                            {
                                PageTableModel model = sumTable.getPageModel();
                                // Passing the current sum count as the row appends in the
                                // multi-sum states. In a single-sum state the model replaces the
                                // first sum instead.
                                model.setRowValue( chart.getSums().size(), model.createRowValue( field ) );
                                // refreshRows runs before the data-changed event, so the table can
                                // pick up the new row count.
                                sumTable.refreshRows();
                                model.fireTableDataChanged();
                                firePageChanged();
                            }
                        }
                    }

                }
            }
        } );
    }

    private void updateDatasetModel()
    {
        // Pie and ring types map to pieStateModel and all others to barStateModel; nothing below
        // the swap runs when the model is unchanged.
        ComboBoxModel model = modelFor( chart.getChartType() );
        if( model != datasetCombo.getModel() )
        {
            // Carries the old selection over when the new model offers it. For example, leaving a
            // bar chart set to State_For_Two_Groups for a pie finds no match. At the last index it
            // falls back to ChartVO.DEFAULT_DATASET_STATE.
            Object selectedItem = datasetCombo.getModel().getSelectedItem();
            for( int i = 0; i < model.getSize(); i++ )
            {
                if( model.getElementAt( i ).equals( selectedItem ) )
                {
                    model.setSelectedItem( model.getElementAt( i ) );
                    break;
                }
                else if( i == model.getSize() - 1 )
                {
                    model.setSelectedItem( ChartVO.DEFAULT_DATASET_STATE );
                }
            }
            // The model already holds its selection when it is installed, so applyDatasetState
            // reads the right state straight away.
            datasetCombo.setModel( model );
            applyDatasetState();
        }
        // Forced because the chart type decides which dropTargets row currentIcons returns. The
        // icon must be refreshed even though the index and flag are unchanged.
        datasetPanel.setHighlight( datasetPanel.highlightIndex, datasetPanel.dragging, true );
        firePageChanged();
    }

    /**
     * Apply the dataset state, initializing tables and controls to reflect it.
     */
    private void applyDatasetState()
    {
        // Returns early on a null selection, which can occur while no item is selected, so the
        // chart keeps its old state.
        DatasetState state = selectedDatasetState();
        if( state == null )
        {
            return;
        }
        chart.setDatasetState( state );
        // The category and series tables sit in rows 4 and 7 of tableComponent. Their labels sit
        // one row above, which is why row - 1 is toggled with each table.
        int categoryRow = tableComponent.getRow( categoryTable );
        int seriesRow = tableComponent.getRow( seriesTable );
        boolean hasGroups = hasGroups( state );
        boolean bTwoGroups = hasTwoGroups( state );

        // Only show the grouping widgets that are relevant.
        TableComponent.RowVisibility rv1 = new TableComponent.RowVisibility( categoryRow, hasGroups );
        // The category label row follows the same rule as the category table, shown only for
        // one-group and two-group states.
        TableComponent.RowVisibility rv2 = new TableComponent.RowVisibility( categoryRow - 1, hasGroups );
        // The series table and its label are shown only for State_For_Two_Groups.
        TableComponent.RowVisibility rv3 = new TableComponent.RowVisibility( seriesRow, bTwoGroups );
        TableComponent.RowVisibility rv4 = new TableComponent.RowVisibility( seriesRow - 1, bTwoGroups );
        tableComponent.setVisibleRows( new TableComponent.RowVisibility[] { rv1, rv2, rv3, rv4 } );
        // The sum table's row count depends on the state, so it must be told to recount. For
        // example, three sums show as one row under two groups.
        sumTable.getPageModel().fireTableDataChanged();

        tableComponent.revalidate();
        tableComponent.repaint();
        firePageChanged();
    }

    /**
     * Create the category table.
     * 
     * @return the table.
     */
    private PageTable buildCategoryTable()
    {
        // The table and model work on chart.getCategory(), which is either null or one GroupVO.
        // The table always has exactly one row, which acts as a slot.
        final PageTable table = new PageTable( createCategoryModel(), this )
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public Component prepareRenderer( TableCellRenderer renderer, int row, int column )
            {
                Component c = super.prepareRenderer( renderer, row, column );
                boolean isEmpty = chart.getCategory() == null;
                // Columns 1 and 2 take the warning background while no category is chosen. Column
                // 3 and beyond are greyed out, since sorting and periods need a group.
                if( column == 1 || column == 2 )
                {
                    c.setBackground( isEmpty ? highlightColor : categoryTable.getBackground() );
                }
                else if( column > 0 )
                {
                    c.setEnabled( !isEmpty );
                }
                return c;
            }
        };

        final int columnIndex = 2;
        TableColumnModel columnModel = table.getColumnModel();
        // Column 0 is a fixed 20 by 20 color swatch whose color identifies this table.
        columnModel.getColumn( 0 ).setCellRenderer(
                                                    AHClientUtils.createIconRenderer( new ColorIcon( new Color( 246, 222,
                                                                                                                184 ) ) ) );
        columnModel.getColumn( 0 ).setMaxWidth( 20 );
        // Column 2 shows the date icon only when the category's field is a date/time field.
        // Otherwise its icon is cleared, because the renderer instance is reused for each cell.
        columnModel.getColumn( columnIndex ).setCellRenderer( new DefaultTableCellRenderer()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public Component getTableCellRendererComponent( JTable t,
                                                            Object value,
                                                            boolean isSelected,
                                                            boolean hasFocus,
                                                            int row,
                                                            int column )
            {
                super.getTableCellRendererComponent( t, value, isSelected, hasFocus, row, column );
                setHorizontalAlignment( CENTER );
                GroupVO group = chart.getCategory();
                if( column == columnIndex && group != null && group.containsDateTimeField() )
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
        columnModel.getColumn( columnIndex ).setMaxWidth( 20 );
        // Column 3 renders the category's sort order, or nothing while the slot is empty.
        int sortColumn = 3;
        AHClientUtils.SortOrderProvider provider = new AHClientUtils.SortOrderProvider()
        {

            @Override
            public GroupVO.SortOrder getSortOrder( JTable t, int row, int column )
            {
                GroupVO group = chart.getCategory();
                return group != null && column == sortColumn ? group.getSortOrder() : null;
            }
        };
        columnModel.getColumn( sortColumn ).setCellRenderer( AHClientUtils.createSortColumnRenderer( provider ) );
        columnModel.getColumn( sortColumn ).setMaxWidth( 20 );

        // Column 1 holds the field name; handle column setup is left to PageTable.
        table.setHandleColumn( 1 );
        table.configureHandleColumn( 4 );
        table.setBorder( gridBorder );
        table.setRowHeight( 20 );

        table.addMouseListener( new MouseAdapter()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public void mousePressed( MouseEvent e )
            {
                // Clicks on an empty slot or outside any row do nothing, since the menus change
                // the category itself.
                int row = table.rowAtPoint( e.getPoint() );
                int column = table.columnAtPoint( e.getPoint() );
                final GroupVO category = chart.getCategory();
                if( category == null || row == -1 )
                {
                    return;
                }
                if( column == 2 || column == 3 )
                {
                    // Each menu item carries its choice in the KEY_VALUE client property. The
                    // handler applies it by its type: sort order, time period or interval type.
                    ActionListener listener = new ActionListener()
                    {

                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public void actionPerformed( ActionEvent ae )
                        {
                            Object value = ( (JComponent)ae.getSource() ).getClientProperty( "KEY_VALUE" );
                            if( value instanceof SortOrder )
                            {
                                category.setSortOrder( (SortOrder)value );
                            }
                            else if( value instanceof TimePeriod )
                            {
                                category.setGroupingByTimePeriod( (TimePeriod)value );
                            }
                            else if( value instanceof IntervalType )
                            {
                                category.setIntervalType( (IntervalType)value );
                            }
                            table.getPageModel().fireTableDataChanged();
                            firePageChanged();
                        }
                    };
                    SortPeriodPopupMenu menu = null;
                    // Column 2 opens the period menu only for date/time fields. For any other
                    // field menu stays null and the click is ignored.
                    if( column == 2 && category.containsDateTimeField() )
                    {
                        menu = SortPeriodPopupMenu.getPeriodMenu( listener,
                                                                  category.getGroupingByTimePeriod(),
                                                                  category.getIntervalType(),
                                                                  category.getField().getValueType() );

                    }
                    else if( column == 3 )
                    {
                        // Column 3 always offers the sort menu, marked with the current order.
                        menu = SortPeriodPopupMenu.getSortMenu( listener, category.getSortOrder(), true );
                    }

                    if( menu != null )
                    {
                        // The menu opens just under the clicked cell, using table coordinates.
                        Rectangle cellRect = table.getCellRect( row, column, true );
                        menu.show( table, cellRect.x, cellRect.y + cellRect.height );
                    }
                }
            }
        } );
        return table;
    }

    private PageTableModel createCategoryModel()
    {
        return new PageTableModel()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public Object getValueAt( int rowIndex, int columnIndex )
            {
                // Only row 0, column 1 has a value: the category field's display name, in alias
                // form when in data-view mode. Every other cell is empty and drawn by its column
                // renderer.
                if( rowIndex == 0 && columnIndex == 1 )
                {
                    GroupVO category = chart.getCategory();
                    return category == null ? null : category.getField().getDisplayName( getAhWizard().isDataViewMode() );
                }
                return null;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int getRowCount()
            {
                return 1;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int getColumnCount()
            {
                // Five columns: swatch, name, period, sort and one more handled by
                // configureHandleColumn(4).
                return 5;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void setRowValue( int row, Object value )
            {
                // The row index is ignored because there is only one slot. A new group replaces
                // any previous category.
                chart.setCategory( (GroupVO)value );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object removeRow( int row )
            {
                // Clears the slot and returns the removed group, or null when it was already
                // empty.
                GroupVO category = chart.getCategory();
                chart.setCategory( null );
                return category;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object createRowValue( FieldVO field )
            {
                // A dropped field becomes a fresh GroupVO with GroupVO's own default sort and
                // period settings.
                return new GroupVO( field );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public FieldVO getFieldAt( int index )
            {
                // Only index 0 is valid. It yields the category's field, or null while the slot is
                // empty.
                if( index < 0 || index >= getRowCount() )
                {
                    return null;
                }
                GroupVO category = chart.getCategory();
                return category == null ? null : category.getField();
            }
        };
    }

    /**
     * Create the series table.
     * 
     * @return the table.
     */
    private PageTable buildSeriesTable()
    {
        // Mirrors the category table but drives chart.getSeries(), with a green swatch and the
        // green selected border when highlighted.
        final PageTable table = new PageTable( createSeriesModel(), this )
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public Component prepareRenderer( TableCellRenderer renderer, int row, int column )
            {
                Component c = super.prepareRenderer( renderer, row, column );
                boolean isEmpty = chart.getSeries() == null;
                if( column == 1 || column == 2 )
                {
                    c.setBackground( isEmpty ? highlightColor : seriesTable.getBackground() );
                }
                else if( column > 0 )
                {
                    c.setEnabled( !isEmpty );
                }
                return c;
            }
        };

        final int columnIndex = 2;
        TableColumnModel columnModel = table.getColumnModel();
        columnModel.getColumn( 0 ).setCellRenderer(
                                                    AHClientUtils.createIconRenderer( new ColorIcon( new Color( 231, 244,
                                                                                                                231 ) ) ) );
        columnModel.getColumn( 0 ).setMaxWidth( 20 );
        columnModel.getColumn( columnIndex ).setCellRenderer( new DefaultTableCellRenderer()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public Component getTableCellRendererComponent( JTable t,
                                                            Object value,
                                                            boolean isSelected,
                                                            boolean hasFocus,
                                                            int row,
                                                            int column )
            {
                super.getTableCellRendererComponent( t, value, isSelected, hasFocus, row, column );
                setHorizontalAlignment( CENTER );
                GroupVO series = chart.getSeries();
                if( column == columnIndex && series != null && series.containsDateTimeField() )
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
        columnModel.getColumn( columnIndex ).setMaxWidth( 20 );
        int sortColumn = 3;
        // Series sort order for column 3, or nothing while no series is set.
        AHClientUtils.SortOrderProvider provider = new AHClientUtils.SortOrderProvider()
        {

            @Override
            public SortOrder getSortOrder( JTable t, int row, int column )
            {
                GroupVO series = chart.getSeries();
                return series != null && column == sortColumn ? series.getSortOrder() : null;
            }
        };
        columnModel.getColumn( sortColumn ).setCellRenderer( AHClientUtils.createSortColumnRenderer( provider ) );
        columnModel.getColumn( sortColumn ).setMaxWidth( 20 );
        table.setHandleColumn( 1 );
        table.configureHandleColumn( 4 );
        table.setBorder( gridBorder );
        table.setRowHeight( 20 );

        table.addMouseListener( new MouseAdapter()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public void mousePressed( MouseEvent e )
            {
                int row = table.rowAtPoint( e.getPoint() );
                int column = table.columnAtPoint( e.getPoint() );
                final GroupVO series = chart.getSeries();
                // Same guard as the category table: no series, or a click outside a row, opens no
                // menu.
                if( series == null || row == -1 )
                {
                    return;
                }
                if( column == 2 || column == 3 )
                {
                    ActionListener listener = new ActionListener()
                    {

                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public void actionPerformed( ActionEvent ae )
                        {
                            Object value = ( (JComponent)ae.getSource() ).getClientProperty( "KEY_VALUE" );
                            if( value instanceof SortOrder )
                            {
                                series.setSortOrder( (SortOrder)value );
                            }
                            else if( value instanceof TimePeriod )
                            {
                                series.setGroupingByTimePeriod( (TimePeriod)value );
                            }
                            else if( value instanceof IntervalType )
                            {
                                series.setIntervalType( (IntervalType)value );
                            }
                            table.getPageModel().fireTableDataChanged();
                            firePageChanged();
                        }
                    };

                    SortPeriodPopupMenu menu = null;
                    if( column == 2 && series.containsDateTimeField() )
                    {
                        menu = SortPeriodPopupMenu.getPeriodMenu( listener,
                                                                  series.getGroupingByTimePeriod(),
                                                                  series.getIntervalType(),
                                                                  series.getField().getValueType() );

                    }
                    else if( column == 3 )
                    {
                        menu = SortPeriodPopupMenu.getSortMenu( listener, series.getSortOrder(), true );
                    }

                    if( menu != null )
                    {
                        Rectangle cellRect = table.getCellRect( row, column, true );
                        menu.show( table, cellRect.x, cellRect.y + cellRect.height );
                    }
                }
            }
        } );
        return table;
    }

    private PageTableModel createSeriesModel()
    {
        return new PageTableModel()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public Object getValueAt( int rowIndex, int columnIndex )
            {
                // Row 0, column 1 shows the series field's display name; all else is empty.
                if( rowIndex == 0 && columnIndex == 1 )
                {
                    GroupVO series = chart.getSeries();
                    return series == null ? null : series.getField().getDisplayName( getAhWizard().isDataViewMode() );
                }
                return null;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int getRowCount()
            {
                return 1;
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
            public void setRowValue( int row, Object value )
            {
                // Any drop replaces the single series, whatever row the caller names.
                chart.setSeries( (GroupVO)value );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object removeRow( int row )
            {
                // Clears the series and returns the old one, which may be null.
                GroupVO series = chart.getSeries();
                chart.setSeries( null );
                return series;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object createRowValue( FieldVO field )
            {
                return new GroupVO( field );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public FieldVO getFieldAt( int index )
            {
                if( index < 0 || index >= getRowCount() )
                {
                    return null;
                }
                GroupVO series = chart.getSeries();
                return series == null ? null : series.getField();
            }
        };
    }

    /**
     * Create the table for chart data.
     * 
     * @return the table.
     */
    private PageTable buildSumTable()
    {
        // Rows map onto chart.getSums(). When that list is empty, one placeholder row stays
        // visible as a drop target.
        final PageTable table = new PageTable( createSumModel(), this )
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public Component prepareRenderer( TableCellRenderer renderer, int row, int column )
            {
                Component c = super.prepareRenderer( renderer, row, column );
                // With no sums, the name cell takes the warning color, matching the category and
                // series tables. Otherwise it uses the series table's background.
                boolean isEmpty = hasNoSums();
                if( column == 1 )
                {
                    c.setBackground( isEmpty ? highlightColor : seriesTable.getBackground() );
                }
                else if( column == 2 )
                {
                    // Column 2 keeps the disabled look its own renderer gave it for a sum whose
                    // field has left the field list. Empty tables also disable it.
                    c.setEnabled( !isEmpty && c.isEnabled() );
                }
                else if( column > 0 )
                {
                    c.setEnabled( !isEmpty );
                }
                return c;
            }
        };

        final int columnIndex = 2;
        TableColumnModel columnModel = table.getColumnModel();
        columnModel.getColumn( 0 ).setCellRenderer(
                                                    AHClientUtils.createIconRenderer( new ColorIcon( new Color( 198, 200,
                                                                                                                250 ) ) ) );
        columnModel.getColumn( 0 ).setMaxWidth( 20 );
        columnModel.getColumn( columnIndex ).setCellRenderer( new DefaultTableCellRenderer()
        {

            {
                // Icon and centering are set once in the instance initializer, since they never
                // vary per cell.
                setHorizontalAlignment( CENTER );
                setIcon( PageIcons.sumHeaderIcon );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Component getTableCellRendererComponent( JTable t,
                                                            Object value,
                                                            boolean isSelected,
                                                            boolean hasFocus,
                                                            int row,
                                                            int column )
            {
                int count = chart.getSums().size();
                if( row >= 0 && row < count )
                {
                    // A sum is only editable while its field is still offered by the field list.
                    // This matches the guard in the mouse handler below.
                    setEnabled( AHClientUtils.containsField( chart.getSums().get( row ), fieldList.getModel() ) );
                }
                return super.getTableCellRendererComponent( t, value, isSelected, hasFocus, row, column );
            }
        } );
        columnModel.getColumn( columnIndex ).setMaxWidth( 20 );

        table.setHandleColumn( 1 );
        // Four columns here, so the handle column is the last, index 3.
        table.configureHandleColumn( 3 );
        table.setBorder( gridBorder );
        table.setRowHeight( 20 );

        table.addMouseListener( new MouseAdapter()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public void mousePressed( MouseEvent e )
            {
                // The placeholder row has no SumVO behind it, so clicks are ignored while the list
                // is empty.
                if( hasNoSums() )
                {
                    return;
                }
                int rowIndex = table.rowAtPoint( e.getPoint() );
                int columnIndex = table.columnAtPoint( e.getPoint() );
                // Only the icon column of a real row whose field is still in the field list opens
                // the editor.
                if( columnIndex != 2 || rowIndex == -1
                    || !AHClientUtils.containsField( chart.getSums().get( rowIndex ), fieldList.getModel() ) )
                {
                    return;
                }
                SumVO sumVO = chart.getSums().get( rowIndex );
                // Only FieldVO entries of the field list are copied; any other list items are
                // skipped.
                List list = new ArrayList(); // Make a copy.
                ListModel model = fieldList.getModel();
                for( int i = 0; i < model.getSize(); i++ )
                {
                    Object o = model.getElementAt( i );
                    if( o instanceof FieldVO )
                    {
                        list.add( (FieldVO)o );
                    }
                }
                // The names of all other sums, compared by name, so the edited sum's own name is
                // left out.
                java.util.List namesList = new ArrayList();
                for( SumVO sum : chart.getSums() )
                {
                    if( !sumVO.getName().equals( sum.getName() ) )
                    {
                        namesList.add( sum.getName() );
                    }
                }
                ActionListener listener = new ActionListener()
                {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void actionPerformed( ActionEvent ae )
                    {
                        // A null result leaves the sum unchanged. Any other result replaces the
                        // sum in the same row.
                        SumVO vo = ( (SumDialog)ae.getSource() ).getResult();
                        if( vo != null )
                        {
                            chart.getSums().set( rowIndex, vo );
                            table.getPageModel().fireTableDataChanged();
                            firePageChanged();
                        }
                    }
                };
                // The dialog edits a copy, so the chart only changes when the listener stores a
                // result.
                SumDialog dialog = SumDialog.createDialog( SwingUtilities.getWindowAncestor( ChartPage.this ),
                                                           listener,
                                                           sumVO.copy(),
                                                           (String[])namesList.toArray( new String[0] ),
                                                           list,
                                                           null,
                                                           getAhWizard().isDataViewMode() );
                // The dialog opens under the clicked cell. The cell's corner is converted to
                // screen coordinates because the dialog is a separate window.
                Rectangle rect = table.getCellRect( rowIndex, columnIndex, true );
                Point p = new Point( rect.x, rect.y + rect.height );
                SwingUtilities.convertPointToScreen( p, table );
                dialog.setLocation( p );
                dialog.setVisible( true );
            }
        } );

        return table;
    }

    private PageTableModel createSumModel()
    {
        return new PageTableModel()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public Object getValueAt( int rowIndex, int columnIndex )
            {
                // Empty sums yield one blank placeholder row. Otherwise only column 1 has a value,
                // the sum's name.
                if( hasNoSums() )
                {
                    return null;
                }
                if( columnIndex == 1 )
                {
                    return chart.getSums().get( rowIndex ).getName();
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
                    return 1;
                }
                int rows = chart.getSums().size();
                // Without multi-sum support at most one row shows. For example, three stored sums
                // under State_For_Two_Groups display as min(1, 3) = 1, while the others stay in
                // the chart.
                return allowsMultipleSums( selectedDatasetState() ) ? rows : Math.min( 1, rows );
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
            public void setRowValue( int row, Object value )
            {
                // The first sum is appended whatever the row. Multi-sum states insert at the given
                // row. A single-sum state replaces the first sum.
                if( hasNoSums() )
                {
                    chart.getSums().add( (SumVO)value );
                }
                else if( allowsMultipleSums( selectedDatasetState() ) )
                {
                    chart.getSums().add( row, (SumVO)value );
                }
                else
                {
                    // Dropping the field already used by the one visible sum does nothing. Its
                    // name and settings survive the drop.
                    if( !( (SumVO)value ).getFirstField().equals( chart.getSums().get( 0 ).getFirstField() ) )
                    {
                        chart.getSums().set( 0, (SumVO)value );
                    }
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object removeRow( int row )
            {
                // Nothing can be removed from the placeholder row.
                if( hasNoSums() )
                {
                    return null;
                }
                if( allowsMultipleSums( selectedDatasetState() ) )
                {
                    return chart.getSums().remove( row );
                }
                // In a single-sum state the whole list is cleared after the visible sum is taken.
                // For example, removing from [a, b, c] returns a and leaves no sums, so no hidden
                // sum reappears.
                Object vo = chart.getSums().remove( row );
                chart.getSums().clear();
                return vo;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object createRowValue( FieldVO field )
            {
                // Builds a sum for the field using the default locale and the wizard's alias mode.
                SumVO vo = new SumVO( field, Locale.getDefault(), getAhWizard().isDataViewMode() );
                List names = new ArrayList();
                for( SumVO sumVO : chart.getSums() )
                {
                    names.add( sumVO.getName() );
                }
                // The name is generated with the names of the existing sums passed in, so the new
                // name can be chosen against them.
                vo.setName( SumVO.generateLocalizedName( vo,
                                                         (String[])names.toArray( new String[0] ),
                                                         getAhWizard().isDataViewMode(),
                                                         Locale.getDefault() ) );
                return vo;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public FieldVO getFieldAt( int index )
            {
                // Returns the sum's first field for visible rows only. Null covers the placeholder
                // row and indexes past the row count.
                if( hasNoSums() || index < 0 || index >= getRowCount() )
                {
                    return null;
                }
                return chart.getSums().get( index ).getFirstField();
            }
        };
    }

    private boolean hasNoSums()
    {
        // True while the chart has no sums; the sum model then reports one placeholder row.
        return chart.getSums().isEmpty();
    }

    private TableComponent buildTableComponent()
    {
        JLabel categoryLable = new JLabel( Msg.getMsg( "Chart.Category" ) );
        JLabel seriesLable = new JLabel( Msg.getMsg( "Chart.Series" ) );
        categoryLable.setFont( categoryLable.getFont().deriveFont( Font.BOLD ) );
        // The series label reuses the bold font derived for the category label.
        seriesLable.setFont( categoryLable.getFont() );
        int lableSize = categoryLable.getPreferredSize().height;
        // Ten rows: an empty row the height of a label, the combo, a 10 pixel gap, category label
        // and table, a gap, series label and table, a gap, and the data area that fills the rest.
        // applyDatasetState relies on each label sitting directly above its table.
        tableComponent = new TableComponent( new double[] { TableLayout.FILL }, new double[] {
            lableSize,
            TableLayout.PREFERRED,
            10,
            TableLayout.PREFERRED,
            TableLayout.PREFERRED,
            10,
            TableLayout.PREFERRED,
            TableLayout.PREFERRED,
            10,
            TableLayout.FILL} );
        // The combo goes in row 1; row 0 is left empty as spacing.
        tableComponent.add( datasetCombo, "0,1,f,c" );
        tableComponent.add( categoryLable, "0,3,l,c" );
        tableComponent.add( categoryTable, "0,4,f,c" );
        tableComponent.add( seriesLable, "0,6,l,c" );
        tableComponent.add( seriesTable, "0,7,f,c" );
        tableComponent.add( dataComponent, "0,9,f,f" );
        // The field is assigned here as well as by the constructor, with the same object.
        return tableComponent;
    }

    private JComponent buildRightPanel()
    {
        final JPanel wrapper = new JPanel( new BorderLayout() );
        JPanel chartPage = new JPanel( new BorderLayout() );
        chartPage.add( chartTypePanel, BorderLayout.NORTH );
        chartPage.add( datasetPanel, BorderLayout.CENTER );

        // Scrollbars are turned off, so the pane only clips the type picker and diagram.
        JScrollPane scroller = new JScrollPane( chartPage,
                                                JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                                                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        // A blank label adds a line of space above the picker.
        wrapper.add( new JLabel( " " ), BorderLayout.NORTH );
        wrapper.add( scroller, BorderLayout.CENTER );
        // Hides the chart-type popup once a mouse move seen by the page falls outside the
        // wrapper's bounds.
        addMouseMotionListener( new MouseMotionAdapter()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public void mouseMoved( MouseEvent e )
            {
                JPopupMenu menu = chartTypePanel.getPopupMenu();
                if( menu.isVisible() && !wrapper.getBounds().contains( e.getPoint() ) )
                {
                    menu.setVisible( false );
                }
            }
        } );
        return wrapper;
    }

    /**
     * Draws the diagram for the selected chart type and highlights one drop zone. Index 0 means
     * none, 1 the category, 2 the data and 3 the series group. It also keeps the borders of the
     * category table, series table and data component in step with that index.
     */
    private class DatasetPanel extends JPanel
    {

        /**
         * Horizontal offset at which the icon is painted. updateHighlight subtracts the same
         * amount from mouse points before testing polygons.
         */
        private int iconOffset = 25;

        /**
         * Index of the highlighted zone; 0 to 3 as listed for this class.
         */
        private int highlightIndex = 0;

        /**
         * Selects the odd dropTargets row when true. Despite its name, the dataset combo sets it
         * from the state as well as the drag listeners.
         */
        private boolean dragging;

        /**
         * Computed in the field initializer, which is why chartTypePanel has to exist before this
         * panel.
         */
        private Icon currentIcon = iconAt( highlightIndex, currentIcons() );

        private AWTEventListener awtListener;

        public DatasetPanel()
        {
            // Enabling motion events makes this panel receive mouse moves itself. updateHighlight
            // relies on that when it checks for source == this.
            enableEvents( AWTEvent.MOUSE_MOTION_EVENT_MASK );
            // Receives motion events from anywhere in the application. updateHighlight then
            // decides by each event's source which zone they concern.
            awtListener = new AWTEventListener()
            {

                @Override
                public void eventDispatched( AWTEvent event )
                {
                    if( event.getID() == MouseEvent.MOUSE_MOVED || event.getID() == MouseEvent.MOUSE_DRAGGED )
                    {
                        updateHighlight( (MouseEvent)event );
                    }
                }
            };
            // Drag feedback from the tables: entering a table highlights its zone and leaving
            // highlights nothing. The current flag is kept either way.
            ActionListener listener = new ActionListener()
            {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    Object source = e.getSource();
                    if( "DRAG_EXIT".equals( e.getActionCommand() ) )
                    {
                        setHighlight( 0, dragging );
                    }
                    else if( "DRAG_ENTER".equals( e.getActionCommand() ) )
                    {
                        if( source == categoryTable )
                        {
                            setHighlight( 1, dragging );
                        }
                        else if( source == seriesTable )
                        {
                            setHighlight( 3, dragging );
                        }
                        else if( source == dataComponent || source == dataComponent.getViewComponent() )
                        {
                            setHighlight( 2, dragging );
                        }
                    }
                }
            };
            categoryTable.setDragListener( listener );
            seriesTable.setDragListener( listener );
            dataComponent.setDragMouseListener( listener );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addNotify()
        {
            super.addNotify();
            // The global listener is added only while the panel is displayable and removed in
            // removeNotify, so it does not outlive the panel.
            Toolkit.getDefaultToolkit().addAWTEventListener( awtListener, AWTEvent.MOUSE_MOTION_EVENT_MASK );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void removeNotify()
        {
            // Removed before super.removeNotify so no event arrives during teardown.
            Toolkit.getDefaultToolkit().removeAWTEventListener( awtListener );
            super.removeNotify();
        }

        private Object[] currentIcons()
        {
            ChartTypePanel.ChartTypeButton button = chartTypePanel.getSelectedButton();
            if( button != null )
            {
                // For example, category 3 with the flag cleared gives row 6, the first pie row. No
                // selected button yields null, and then nothing is painted or hit.
                int index = button.getCategory() * 2 + ( dragging ? 1 : 0 );
                return dropTargets[index];
            }
            return null;
        }

        /**
         * Maps highlight index 0 to 3 onto entries 2, 3, 5 and 7 of a dropTargets row. Null rows
         * and unknown indexes give null.
         */
        private Icon iconAt( int index, Object[] icons )
        {
            if( icons == null )
            {
                return null;
            }
            switch( index )
            {
                case 0:
                    return (Icon)icons[2];
                case 1:
                    return (Icon)icons[3];
                case 2:
                    return (Icon)icons[5];
                case 3:
                    return (Icon)icons[7];
            }
            return null;
        }

        /**
         * Maps indexes 1 to 3 onto entries 4, 6 and 8. Index 0 has no zone, so it returns null
         * like a null row.
         */
        private Polygon polygonAt( int index, Object[] icons )
        {
            if( icons == null )
            {
                return null;
            }
            switch( index )
            {
                case 1:
                    return (Polygon)icons[4];
                case 2:
                    return (Polygon)icons[6];
                case 3:
                    return (Polygon)icons[8];
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void paintComponent( Graphics g )
        {
            super.paintComponent( g );
            if( currentIcon != null )
            {
                // Painted at the same offset that updateHighlight undoes when testing zones.
                currentIcon.paintIcon( this, g, iconOffset, 0 );
            }
        }

        private void updateHighlight( MouseEvent event )
        {
            // getPoint returns a fresh Point, so shifting it below leaves the event untouched.
            Point p = event.getPoint();
            Object source = event.getSource();
            int index = 0; // None.
            if( source == this )
            {
                DatasetState state = selectedDatasetState();
                p.x -= iconOffset;
                Object[] icons = currentIcons();
                // Zones are tried in order 1, 2, 3 and the first hit wins. For example, (100, 125)
                // on the bar diagram shifts to (75, 125), inside the category rectangle: index 1
                // if the state has groups. Otherwise the loop moves on and, missing the other
                // zones, stays at 0.
                for( int i = 1; i <= 3; i++ )
                {
                    Polygon poly = polygonAt( i, icons );
                    if( poly != null && poly.contains( p ) )
                    {
                        // The category zone is skipped unless the state has groups, so pointing at
                        // it then does not highlight a hidden table.
                        if( i == 1 && !hasGroups( state ) )
                        {
                            // continue.
                        }
                        else
                        {
                            index = i;
                            break;
                        }
                    }
                }
            }
            else if( source == categoryTable )
            {
                // Hovering a table highlights its zone in the diagram, just as hovering the zone
                // does.
                index = 1;
            }
            else if( source == seriesTable )
            {
                index = 3;
            }
            else if( source == dataComponent.getScrollPane() || source == dataComponent.getViewComponent() )
            {
                index = 2;
            }
            // Any other source, including components outside this page, resets the highlight to
            // none.
            setHighlight( index, dragging );
        }

        private void setHighlight( int index, boolean dragging )
        {
            // Unforced variant: it only redraws when the index or flag changes.
            setHighlight( index, dragging, false );
        }

        private void setHighlight( int index, boolean dragging, boolean force )
        {
            // Skipping unchanged calls matters because every mouse move in the application lands
            // here. force handles a chart-type change that alters the icons without changing
            // either value.
            if( highlightIndex != index || this.dragging != dragging || force )
            {
                highlightIndex = index;
                this.dragging = dragging;
                Object[] icons = currentIcons();
                currentIcon = iconAt( highlightIndex, icons );
                // The category gets the orange border, the series the green one, and the data
                // component a blue highlight. The others return to normal.
                categoryTable.setBorder( highlightIndex == 1 ? highlightBorder : gridBorder );
                seriesTable.setBorder( highlightIndex == 3 ? selectedBorder : gridBorder );
                dataComponent.setHighlightColor( highlightIndex == 2 ? Color.BLUE : null );
                repaint();
            }
        }
    }

    private DatasetState selectedDatasetState()
    {
        // May be null while the combo has no selection; the state checks below treat null as no
        // groups and no multiple sums.
        return (DatasetState)datasetCombo.getSelectedItem();
    }

    private boolean hasGroups( DatasetState state )
    {
        // True for the one-group and two-group states, which show the category table.
        return state == DatasetState.State_For_One_Group
                           || state == DatasetState.State_For_Two_Groups;
    }

    private boolean hasTwoGroups( DatasetState state )
    {
        // Only the two-group state shows the series table.
        return state == DatasetState.State_For_Two_Groups;
    }

    private boolean allowsMultipleSums( DatasetState state )
    {
        // Every state except those listed, including State_For_Two_Groups and null, limits the
        // chart to one visible sum.
        return state == DatasetState.State_For_One_Group
               || state == DatasetState.State_For_Each_Record
               || state == DatasetState.State_For_All_Records;
    }

    private ComboBoxModel modelFor( ChartType chartType )
    {
        // Pie and ring types, flat or 3D, get the model without the two-group state; everything
        // else gets the bar model.
        switch( chartType )
        {
            case Pie_2D:
            case Pie_3D:
            case Ring_2D:
            case Ring_3D:
                return pieStateModel;
            default:
                return barStateModel;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VO getUserChoices()
    {
        // Returns a copy so later edits on the page do not change the returned object. The combo's
        // state is stamped on in case the chart's own value lags behind.
        ChartVO chartVO = chart.copy();
        chartVO.setDatasetState( selectedDatasetState() );
        return chartVO;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData( VO pageData )
    {
        VOList list = (VOList)pageData;
        // A null or empty list clears the field list.
        if( ( list == null ) || ( list.getSize() == 0 ) )
        {
            fieldList.setFields( new FieldVO[0], getAhWizard().isDataViewMode() );
        }
        else
        {
            // The list's elements must all be FieldVO for this array copy to work.
            FieldVO[] fields = (FieldVO[])list.getVOList().toArray( new FieldVO[0] );
            fieldList.setFields( fields, getAhWizard().isDataViewMode() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserChoices( VO userData )
    {
        // A null argument starts a fresh chart. The tables pick the new object up on their next
        // read, since they go through this field.
        chart = userData == null ? new ChartVO() : (ChartVO)userData;
        // Read before updateDatasetModel, because applyDatasetState there writes the combo's
        // current state into the chart and would overwrite it.
        DatasetState state = chart.getDatasetState();
        updateDatasetModel();
        // Restores the saved state once the model matching the chart type is installed.
        datasetCombo.setSelectedItem( state );
        // Syncs the type picker last, after the combo model matches this chart's type.
        chartTypePanel.setChartType( this.chart.getChartType(), this.chart.isHorizontal() );
    }

    /**
     * Solid square swatch used in column 0 of the three tables to mark which slot each one is.
     */
    static public class ColorIcon implements Icon
    {

        private Color color;

        /**
         * @param color - the color use for the icon
         */
        ColorIcon( Color color )
        {
            this.color = color;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getIconHeight()
        {
            // Size 20 by 20 matches the tables' row height of 20 and the column's maximum width of
            // 20.
            return 20;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getIconWidth()
        {
            return 20;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void paintIcon( Component component, Graphics g, int x, int y )
        {
            g.setColor( color );
            // Fills its whole area with the color, starting at the given corner.
            g.fillRect( x, y, getIconWidth(), getIconHeight() );
        }
    }

    private static Integer indexKey( int index )
    {
        // Uses Integer.valueOf so small keys come from the shared Integer cache.
        return Integer.valueOf( index );
    }

}
