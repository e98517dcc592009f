/*
 * Builds the wizard page where the user defines filter conditions: a field list on the left and,
 * on the right, a table with one FilterRow per condition. Fields dropped on the table or picked in
 * the list are appended by snapshotting every row as raw text into a FilterVO, adding one
 * expression and rebuilding all rows from it. Removing a row also triggers a rebuild, which keeps
 * the rows list, the table layout rows and the and/or headers aligned by index. getUserChoices
 * instead parses each row's values and keeps only valid expressions. One static map of operator
 * menu items is shared by every row and page, and edits are reported through firePageChanged.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.filter.Expr;
import com.inet.adhoc.base.model.filter.ExprValue;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.model.filter.Op;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.adhoc.client.AHWizard;
import com.inet.adhoc.client.gui.SplitPaneStyler;
import com.inet.guilib.GUIUtilities;
import com.inet.viewer.widgets.DateField;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Wizard page on which the user defines the filter expressions for the data.
 */
public class FilterPage extends PageComponent
{

    /**
     * The menu items used for the selection of the operators.
     */
    private static HashMap<Op, JMenuItem> operatorMenuItems = createOperatorMenuItems();

    /**
     * Line border drawn around each cell of a row. The constructor derives it from the table grid
     * color, and it must be set before any FilterRow is created because initUi reads it.
     */
    private Border cellBorder = null;

    /**
     * Arrow painted at the right edge of an operator label while the mouse is over it; its width
     * also sizes that label's right inset.
     */
    private Icon dropIcon = AHClientUtils.getImageIcon( "navi_down.gif" );

    /**
     * Source list of selectable fields, filled by setPageData.
     */
    private FieldList fieldList = new FieldList();

    /**
     * Left side of the split pane; createWithHiddenFields hides it.
     */
    private DragDropComponent columnsComponent =
        new DragDropComponent( Msg.getMsg( "Columns.data" ), fieldList, true );

    /**
     * Columns 0 (header, preferred width), 2 (operator, 140), 4 and 6 (values, 130 each) and 8
     * (remove icon, 20), with gaps in the odd columns. It starts with no layout rows, and
     * addToLayout inserts one per filter row.
     */
    private TableComponent filterTable =
        new TableComponent( new double[]{ TableLayout.PREFERRED, 10, 140, 10, 130, 5, 130, 5, 20, 5 }, new double[]{} );

    /**
     * Built in the constructor because its anonymous subclass reads rows.
     */
    private DragDropComponent filterComponent;

    /**
     * Rows in display order; list index i is always table layout row i, which findRowIndex and
     * refreshValueFields depend on.
     */
    private ArrayList<FilterRow> rows;

    /**
     * Shared by every row's remove label and kept in a field so removeRow can detach it again.
     */
    private MouseListener removeRowListener;

    /**
     * Shared by every row's operator label and kept in a field so removeRow can detach it again.
     */
    private MouseListener operatorListener;

    /**
     * Creates a new instance of FilterPage with the given owner.
     * 
     * @param owner the owner.
     */
    public FilterPage( AHWizard owner )
    {
        super( PageType.Filter, owner );

        // Falls back to the table's own background when the look and feel has no grid color or a
        // white one, because the table is set to white below and a white border would not show.
        Color gridColor = UIManager.getColor( "Table.gridColor" );
        if( gridColor == null || gridColor.equals( Color.WHITE ) )
        {
            gridColor = filterTable.getBackground();
        }

        cellBorder = BorderFactory.createLineBorder( gridColor );

        filterTable.setBackground( Color.WHITE );

        // With no rows the filter area reports only its minimum size as its preferred size. rows
        // is assigned just below, so this override relies on layout running after construction.
        filterComponent = new DragDropComponent( Msg.getMsg( "Filter.filter" ), filterTable, false )
        {
            @Override
            public Dimension getPreferredSize()
            {
                if( rows.isEmpty() )
                {
                    return super.getMinimumSize();
                }
                return super.getPreferredSize();
            }
        };

        rows = new ArrayList<FilterRow>();

        removeRowListener = new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                // The pressed label identifies the row; -1 means it belongs to no current row and
                // nothing happens.
                final int rowIndex = findRowIndex( e.getSource() );
                if ( rowIndex != -1 )
                {
                    // removeRow rebuilds every row, so the page is notified only after the table
                    // has its new contents.
                    rows.get( rowIndex ).removeRow( rowIndex );
                    firePageChanged();
                }
            }
        };

        // Hover sets or clears KEY_ICON, which operatorLabel's paintComponent checks before
        // drawing dropIcon.
        operatorListener = new MouseAdapter()
        {
            @Override
            public void mouseEntered( MouseEvent e )
            {
                JLabel comp = (JLabel)e.getSource();
                comp.putClientProperty( "KEY_ICON", Boolean.TRUE );
                comp.repaint();
            }

            @Override
            public void mouseExited( MouseEvent e )
            {
                JLabel comp = (JLabel)e.getSource();
                comp.putClientProperty( "KEY_ICON", null );
                comp.repaint();
            }

            @Override
            public void mousePressed( MouseEvent e )
            {
                JLabel comp = (JLabel)e.getSource();
                int rowIndex = findRowIndex( comp );
                // KEY_POPUP is still set while this label's menu is registered. The popup clears
                // it only in a later event-queue task after hiding, so a press that dismisses the
                // menu does not reopen it straight away.
                if ( rowIndex != -1 && comp.getClientProperty( "KEY_POPUP" ) == null )
                {
                    rows.get( rowIndex ).showOperatorMenu( e );
                }
            }
        };

        setLayout( new BorderLayout() );

        JSplitPane splitter = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
        SplitPaneStyler.style( splitter );
        // The field list starts 200 pixels wide.
        splitter.setDividerLocation( 200 );
        splitter.setLeftComponent( columnsComponent );
        splitter.setRightComponent( filterComponent );
        add( splitter, BorderLayout.CENTER );

        // Five pixels of vertical space between filter rows.
        filterTable.setVGap( 5 );

        PropertyChangeListener pcl = new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                // The DROP_FIELD event carries the dropped FieldVO as its new value, and it is
                // appended as a new row.
                FieldVO field = (FieldVO)evt.getNewValue();
                addFieldVO( field );
                firePageChanged();
            }
        };
        filterComponent.addPropertyChangeListener( "DROP_FIELD", pcl );

        // The fixed columns need 455 pixels besides the header, so narrow windows scroll sideways.
        filterComponent.getScrollPane().setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );

        // Fields chosen in the list are accepted unconditionally and appended as new rows.
        fieldList.addListener( new FieldTarget()
        {
            @Override
            public void addField( FieldVO field )
            {
                addFieldVO( field );
                firePageChanged();
            }

            @Override
            public boolean acceptsField( FieldVO field )
            {
                return true;
            }
        } );

        // In data view mode the field list shows aliases.
        boolean dataViewMode = owner.isDataViewMode();
        fieldList.setShowAliases( dataViewMode );

        // The context menu shows the formula of the validated filter. Rows that fail validation
        // are left out of the formula, so it can differ from what the table shows.
        JPopupMenu pop = GUIUtilities.createPopupMenu();

        pop.add( new AbstractAction( Msg.getMsg( "Filter.showFilter" ) )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                JTextArea filterText = new JTextArea( 6, 50 );
                filterText.setLineWrap( true );
                filterText.setWrapStyleWord( true );
                FilterVO filterVO = (FilterVO)getUserChoices();
                filterText.setText( filterVO.toFormulaString() );
                filterText.setEditable( false );
                JOptionPane.showMessageDialog( filterTable, new JScrollPane( filterText ),
                                               Msg.getMsg( "Filter.filter" ), JOptionPane.INFORMATION_MESSAGE );
            }
        } );
        filterTable.setComponentPopupMenu( pop );

        // The popup is shown from both press and release because platforms differ on which of the
        // two is the popup trigger.
        filterTable.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                if( e.isPopupTrigger() )
                {
                    filterTable.getComponentPopupMenu().show( filterTable, e.getPoint().x, e.getPoint().y );
                }
            }

            @Override
            public void mouseReleased( MouseEvent e )
            {
                if( e.isPopupTrigger() )
                {
                    filterTable.getComponentPopupMenu().show( filterTable, e.getPoint().x, e.getPoint().y );
                }
            }
        } );
    }

    /**
     * @param f field to add.
     */
    public void addFieldVO( FieldVO f )
    {
        // Snapshots the current rows as raw text so typed but invalid input survives the rebuild.
        // The new expression uses the first operator listed for the field's value type and an
        // empty value, so Op.getOperators must return at least one operator for that type. Every
        // row's components are recreated by rebuildRows.
        FilterVO vo = buildFilterVO();
        Op[] ops = Op.getOperators( f.getValueType() );
        Expr expr = new Expr( f, ops[0], new ExprValue() );
        vo.add( expr );
        rebuildRows( vo );
    }

    /**
     * @return the filterComponent
     */
    public DragDropComponent getFilterComponent()
    {
        return filterComponent;
    }

    /**
     * Create a FilterPage without visible fields.
     * 
     * @param owner AHWizard
     * @return new FilterPage
     */
    public static FilterPage createWithHiddenFields( AHWizard owner )
    {
        FilterPage result = new FilterPage( owner );

        // remove the list of fields
        result.columnsComponent.setVisible( false );

        return result;
    }

    private static HashMap<Op, JMenuItem> createOperatorMenuItems()
    {
        // Built once when the class loads and shared by every page. Every operator that
        // Op.getOperators can return needs an entry here, because showOperatorMenu and setOperator
        // call methods on the item they look up.
        HashMap<Op, JMenuItem> result = new HashMap<Op, JMenuItem>();

        result.put( Op.OP_EQUAL, createOperatorMenuItem( Op.OP_EQUAL, "Filter.equal", "JoinOp_EQ.png" ) );
        result.put( Op.OP_NOT_EQUAL, createOperatorMenuItem( Op.OP_NOT_EQUAL, "Filter.not_equal", "JoinOp_NE.png" ) );
        result.put( Op.OP_GREATER_THAN,
                    createOperatorMenuItem( Op.OP_GREATER_THAN, "Filter.greater_than", "JoinOp_GET.png" ) );
        result.put( Op.OP_GREATER, createOperatorMenuItem( Op.OP_GREATER, "Filter.greater", "JoinOp_GT.png" ) );
        result.put( Op.OP_LESS_THAN, createOperatorMenuItem( Op.OP_LESS_THAN, "Filter.less_than", "JoinOp_LET.png" ) );
        result.put( Op.OP_LESS, createOperatorMenuItem( Op.OP_LESS, "Filter.less", "JoinOp_LT.png" ) );

        result.put( Op.OP_CONTAINS, createOperatorMenuItem( Op.OP_CONTAINS, "Filter.contains", "FilterOp_LIKE.png" ) );
        result.put( Op.OP_CONTAINS_NOT,
                    createOperatorMenuItem( Op.OP_CONTAINS_NOT, "Filter.contains_not", "FilterOp_LIKE_not.png" ) );

        result.put( Op.OP_BETWEEN, createOperatorMenuItem( Op.OP_BETWEEN, "Filter.between", "FilterOp_IN.png" ) );
        result.put( Op.OP_NULL, createOperatorMenuItem( Op.OP_NULL, "Filter.null", "FilterOp_ISNULL.png" ) );
        result.put( Op.OP_NOT_NULL, createOperatorMenuItem( Op.OP_NOT_NULL, "Filter.not_null", "FilterOp_NOTNULL.png" ) );
        result.put( Op.OP_STARTS_WITH,
                    createOperatorMenuItem( Op.OP_STARTS_WITH, "Filter.starts_with", "FilterOp_STARTSWITH.png" ) );
        result.put( Op.OP_STARTS_WITH_NOT, createOperatorMenuItem( Op.OP_STARTS_WITH_NOT, "Filter.starts_with_not",
                                                                   "FilterOp_STARTSWITH_not.png" ) );
        result.put( Op.OP_ENDS_WITH,
                    createOperatorMenuItem( Op.OP_ENDS_WITH, "Filter.ends_with", "FilterOp_ENDSWITH.png" ) );
        result.put( Op.OP_ENDS_WITH_NOT,
                    createOperatorMenuItem( Op.OP_ENDS_WITH_NOT, "Filter.ends_with_not", "FilterOp_ENDSWITH_not.png" ) );

        result.put( Op.OP_TRUE, createOperatorMenuItem( Op.OP_TRUE, "Filter.true", "FilterOp_TRUE.png" ) );
        result.put( Op.OP_FALSE, createOperatorMenuItem( Op.OP_FALSE, "Filter.false", "FilterOp_FALSE.png" ) );

        return result;
    }

    private static JMenuItem createOperatorMenuItem( Op key, String textKey, String icon )
    {
        // configurePropertiesFromAction does nothing, so the nameless action set in
        // showOperatorMenu keeps the item's text and icon instead of overwriting them.
        JMenuItem result = new JMenuItem( Msg.getMsg( textKey ), AHClientUtils.getImageIcon( icon ) )
        {
            @Override
            protected void configurePropertiesFromAction( Action a )
            {
                // do nothing
            }
        };
        // The shared action in showOperatorMenu reads this key to learn which operator the clicked
        // item stands for.
        result.putClientProperty( "KEY_OP", key );
        return result;
    }

    /**
     * @return the row index containing the source.
     */
    private int findRowIndex( Object source )
    {
        // Compares by identity against each row's remove and operator label; the index found is
        // also the layout row.
        for( int i = 0; i < rows.size(); i++ )
        {
            FilterRow filterRow = rows.get( i );
            if( source == filterRow.removeLabel || source == filterRow.operatorLabel )
            {
                return i;
            }
        }
        return -1;
    }

    private void revalidateFilter()
    {
        // Components were added or removed, so the layout is redone before repainting.
        filterTable.revalidate();
        filterTable.repaint();
    }

    @Override
    public void setPageData( VO vo )
    {
        // A null list or a null inner list leaves the field list empty. Fields of type CURSOR or
        // UNKNOWN are dropped; every other type is offered.
        VOList list = (VOList)vo;
        List<FieldVO> fieldsWOIntervall = new ArrayList<FieldVO>();
        if( list != null && list.getVOList() != null ) {
            for( FieldVO fieldVO : (List<FieldVO>)list.getVOList() )
            {
                switch( fieldVO.getValueType() )
                {
                    case FieldVO.CURSOR :
                    case FieldVO.UNKNOWN :
                        break;
                    default :
                        fieldsWOIntervall.add( fieldVO );
                }
            }
        }
        AHWizard owner = getAhWizard();
        // Without an owner the page behaves as if it were not in data view mode.
        boolean dataViewMode = (owner == null ? false : owner.isDataViewMode());
        fieldList.setFields( fieldsWOIntervall.toArray( new FieldVO[fieldsWOIntervall.size()] ), dataViewMode );
    }

    private FilterVO buildFilterVO()
    {
        // Keeps every row, using raw text instead of parsed values. For example, "abc" typed into
        // a number field survives a rebuild here, while getUserChoices would parse it to null.
        FilterVO result = new FilterVO();
        for( FilterRow row : rows )
        {
            result.add( row.buildExpr( false ) );
        }
        return result;
    }

    @Override
    public VO getUserChoices()
    {
        // Values are parsed, and any row whose Expr reports invalid is left out of the result.
        FilterVO result = new FilterVO();
        for( FilterRow row : rows )
        {
            Expr prop = row.buildExpr( true );
            if( prop.isValid() )
            {
                result.add( prop );
            }
        }
        return result;
    }

    /**
     * Remove all rows and create new rows for the given filter.
     * 
     * @param filterVO the filter.
     */
    private void rebuildRows( FilterVO filterVO )
    {
        // Clears the layout rows, the components and the row list together so that indexes start
        // again at 0.
        filterTable.getLayout().setRow( new double[]{} );
        filterTable.removeAll();
        rows.clear();
        if( filterVO != null )
        {
            List<?> filterList = filterVO.getFilter().getVOList();
            if( filterList != null )
            {
                for( Object obj : filterList )
                {
                    // Each element of the filter is a group. Its first expression starts a row
                    // showing the column name, and the later ones are concatenated rows showing
                    // "or"/"and".
                    VOList voList = (VOList)obj;
                    List<Expr> exprList = voList.getVOList();
                    for( int i = 0; i < exprList.size(); i++ )
                    {
                        Expr expr = exprList.get( i );
                        FilterRow row = new FilterRow( expr, i > 0 );
                        // Passing the current layout row count appends the row at the end; with
                        // two rows already present, the new row goes to index 2.
                        row.addToLayout( filterTable.getLayout().getRow().length );
                    }
                }
            }
        }
        revalidateFilter();
        // Scrolls to the bottom so the last added row comes into view; the scroll bar model limits
        // the oversized value to its maximum.
        filterComponent.getScrollPane().getVerticalScrollBar().setValue( Integer.MAX_VALUE );
    }

    @Override
    public void setUserChoices( VO vo )
    {
        FilterVO filterVO = (FilterVO)vo;
        // If the incoming filter has the same formula as the current validated one, the rows and
        // any unparsed text in them are left as they are. A null filter clears all rows.
        if( filterVO != null && filterVO.toFormulaString().equals( ( (FilterVO)getUserChoices() ).toFormulaString() ) )
        {
            return;
        }
        rebuildRows( filterVO );
    }

    /**
     * One filter condition: a header, an operator label, two value editors and a remove label. The
     * field, operator and value are copied from an Expr, and buildExpr reads the current values
     * back from the editors.
     */
    private class FilterRow
    {
        private JLabel removeLabel = new JLabel( PageIcons.REMOVE_ICON, SwingConstants.CENTER );

        private JLabel headerLabel = new JLabel()
        {
            @Override
            public Dimension getPreferredSize()
            {
                // The fixed columns and gaps add up to 455 pixels. When the visible table is at
                // least that wide, the header takes the rest minus 5, but never less than 80. At
                // 700 pixels it gets 240; at 500 pixels 40 becomes 80. Below 455 it keeps the
                // text's own width.
                Dimension min = super.getPreferredSize();
                int wantedWidth = 455;
                int width = filterTable.getVisibleRect().width;
                if( width >= wantedWidth )
                {
                    min.width = Math.max( width - wantedWidth - 5, 80 );
                }
                return min;
            }
        };

        private JLabel operatorLabel = new JLabel()
        {
            @Override
            protected void paintComponent( Graphics g )
            {
                // The arrow is painted 2 pixels from the right edge and centered vertically, but
                // only while KEY_ICON is set by hover.
                super.paintComponent( g );
                if( getClientProperty( "KEY_ICON" ) != null )
                {
                    int w = getWidth();
                    int h = getHeight();
                    dropIcon.paintIcon( this, g, w - dropIcon.getIconWidth() - 2,
                                        ( h - dropIcon.getIconHeight() ) / 2 );
                }
            }

            @Override
            public Insets getInsets()
            {
                // Reserves room on the right, sized from the arrow icon, so the operator text does
                // not run under it.
                return new Insets( 0, 0, 0, dropIcon.getIconWidth() - 2 );
            }
        };

        /**
         * Editor type follows the field's value type. It is the only value editor shown for
         * one-value operators.
         */
        private JTextField valueField1;

        /**
         * Shown only for operators that need two values, but always created and filled so
         * switching operators keeps its content.
         */
        private JTextField valueField2;

        /**
         * True for every row after the first in its group; such rows show the concatenation
         * operator instead of the field name.
         */
        private boolean concatWithPrev;

        /**
         * The configured field selected.
         */
        private FieldVO field;

        /**
         * The selected operator
         */
        private Op operator;

        /**
         * The current value.
         */
        private ExprValue value;

        /**
         * The current concatenation operator of the row, 0 for "or".
         */
        private int concatOp = 0;

        /**
         * Creates a new row with the current expression.
         * 
         * @param expr the expr.
         * @param concatWithPrev <code>true</code> if the concatenation operator must be stored.
         */
        public FilterRow( Expr expr, boolean concatWithPrev )
        {
            // The Expr's value serves only as the initial editor content and for the temporary
            // Expr in setOperator.
            this.concatWithPrev = concatWithPrev;
            field = expr.getField();
            operator = expr.getOp();
            value = expr.getValue();
            concatOp = expr.getConcatOp();
            initUi();
        }

        /**
         * Creates the components of this row.
         */
        private void initUi()
        {
            // a row concatenated with the previous one shows the concatenation operator in the header,
            // otherwise the name of the column.
            if( concatWithPrev )
            {
                headerLabel.setHorizontalAlignment( SwingConstants.RIGHT );
                // Chooses the message key "Filter.or" for concatOp 0 and "Filter.and" for any
                // other value.
                headerLabel.setText( Msg.getMsg( "Filter." + ( concatOp == 0 ? "or" : "and" ) ) );
            }
            else
            {
                headerLabel.setHorizontalAlignment( SwingConstants.LEFT );
                AHWizard owner = getAhWizard();
                // Without an owner the display name is taken as if the page were not in data view
                // mode.
                boolean dataViewMode = (owner == null ? false : owner.isDataViewMode());
                headerLabel.setText( field.getDisplayName( dataViewMode ) );
                headerLabel.setIcon( AHClientUtils.getIcon( field ) );
            }
            headerLabel.setBackground( filterTable.getBackground() );

            // NUMBER and CURRENCY get NumberTextFields with separate NumberFormat instances, since
            // each field changes the format it receives. TIME and DATETIME both get
            // DateField(true), and any other type gets a plain text field.
            switch( field.getValueType() )
            {
                case FieldVO.NUMBER :
                case FieldVO.CURRENCY :
                    valueField1 = new NumberTextField( NumberFormat.getNumberInstance() );
                    valueField2 = new NumberTextField( NumberFormat.getNumberInstance() );
                    break;
                case FieldVO.DATE :
                    valueField1 = new DateField();
                    valueField2 = new DateField();
                    break;
                case FieldVO.TIME :
                    valueField1 = new DateField( true );
                    valueField2 = new DateField( true );
                    break;
                case FieldVO.DATETIME :
                    valueField1 = new DateField( true );
                    valueField2 = new DateField( true );
                    break;
                default :
                    valueField1 = new JTextField();
                    valueField2 = new JTextField();
                    break;
            }
            // Both editors are filled even when the operator uses fewer values.
            writeValue( value.getValue1(), valueField1 );
            writeValue( value.getValue2(), valueField2 );
            valueField1.setBorder( cellBorder );
            valueField2.setBorder( cellBorder );

            operatorLabel.setBorder( cellBorder );
            operatorLabel.setHorizontalAlignment( SwingConstants.LEFT );
            // Also sets the operator label's text and icon and refreshes concatOp and the header.
            setOperator( operator );
            operatorLabel.addMouseListener( operatorListener );

            removeLabel.setBorder( cellBorder );
            removeLabel.addMouseListener( removeRowListener );
            removeLabel.setBackground( filterTable.getBackground() );

            // Every edit in either value editor notifies the wizard.
            DocumentListener docListener = new DocumentListener()
            {
                @Override
                public void removeUpdate( DocumentEvent e )
                {
                    firePageChanged();
                }

                @Override
                public void insertUpdate( DocumentEvent e )
                {
                    firePageChanged();
                }

                @Override
                public void changedUpdate( DocumentEvent arg0 )
                {
                    firePageChanged();
                }
            };

            valueField1.getDocument().addDocumentListener( docListener );
            valueField2.getDocument().addDocumentListener( docListener );
        }

        private void showOperatorMenu( MouseEvent e )
        {
            final JLabel source = (JLabel)e.getSource();

            // Only the operators valid for this field's value type are offered.
            Op[] ops = Op.getOperators( field.getValueType() );

            // A single action serves all items of this menu; it finds the chosen operator through
            // the item's KEY_OP property.
            AbstractAction al = new AbstractAction()
            {
                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    JMenuItem c = (JMenuItem)ae.getSource();
                    Op op = (Op)c.getClientProperty( "KEY_OP" );
                    setOperator( op );

                    // The new operator may need a different number of values, so the editors are
                    // laid out again before revalidating.
                    refreshValueFields();
                    revalidateFilter();
                    firePageChanged();
                }
            };

            JPopupMenu pop = new JPopupMenu()
            {
                @Override
                public void setVisible( boolean b )
                {
                    // When the menu hides, KEY_POPUP is cleared in a later event-queue task, so
                    // the same press cannot reopen the menu.
                    super.setVisible( b );
                    if( !b )
                    {
                        SwingUtilities.invokeLater( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                source.putClientProperty( "KEY_POPUP", null );
                            }
                        } );
                    }
                }
            };
            GUIUtilities.hideOnEscape( pop );

            for( Op op : ops )
            {
                // The items are static and shared, so each time they are pointed at this row's
                // action and recolored to mark the current operator. Adding one to this popup
                // removes it from any earlier one.
                JMenuItem c = operatorMenuItems.get( op );
                c.setAction( al );
                if( op.equals( operator ) )
                {
                    c.setBackground( UIManager.getColor( "Table.selectionBackground" ) );
                }
                else
                {
                    c.setBackground( Color.WHITE );
                }
                pop.add( c );
            }
            // Set before showing so presses on the label are ignored while this menu is
            // registered.
            source.putClientProperty( "KEY_POPUP", pop );
            // Opens just below the operator label.
            pop.show( source, 0, source.getHeight() );

        }

        private void setOperator( Op op )
        {
            operator = op;
            // A temporary Expr yields the concatenation operator for this operator; concatenated
            // rows then update their "or"/"and" header.
            Expr e = new Expr( field, operator, value );
            concatOp = e.getConcatOp();
            JMenuItem c = operatorMenuItems.get( op );
            operatorLabel.setText( c.getText() );
            operatorLabel.setIcon( c.getIcon() );

            if( concatWithPrev )
            {
                headerLabel.setText( Msg.getMsg( "Filter." + ( concatOp == 0 ? "or" : "and" ) ) );
            }
        }

        private void refreshValueFields()
        {
            // Works only once the row is in rows, which is why addToLayout adds it to the list
            // first. A row not found is left unchanged.
            int rowIndex = findRowIndex( operatorLabel );
            if( rowIndex != -1 )
            {
                int valueCount = operator.getRequiredValueCount();

                filterTable.remove( valueField1 );
                filterTable.remove( valueField2 );

                // One value spans valueField1 across columns 4 to 6; two values put each editor in
                // its own column. Any other count, such as 0, leaves both editors out of the
                // table.
                if( valueCount == 1 )
                {
                    filterTable.add( valueField1, "4," + rowIndex + ",6," + rowIndex + ",f,f" );
                }
                else if( valueCount == 2 )
                {
                    filterTable.add( valueField1, "4," + rowIndex + ",f,f" );
                    filterTable.add( valueField2, "6," + rowIndex + ",f,f" );
                }

            }
        }

        private void addToLayout( int rowIndex )
        {
            // Inserts a preferred-height layout row at rowIndex and puts each component into its
            // column with full fill in both directions.
            filterTable.getLayout().insertRow( rowIndex, TableLayout.PREFERRED );
            filterTable.add( headerLabel, "0," + rowIndex + ",f,f" );
            filterTable.add( operatorLabel, "2," + rowIndex + ",f,f" );
            filterTable.add( valueField1, "4," + rowIndex + ",f,f" );
            filterTable.add( valueField2, "6," + rowIndex + ",f,f" );
            filterTable.add( removeLabel, "8," + rowIndex + ",f,f" );
            // Must come before refreshValueFields, which finds this row by its index in rows.
            rows.add( this );

            refreshValueFields();
        }

        private void removeRow( int rowIndex )
        {
            // Deletes the layout row and the list entry at the same index, then detaches the
            // shared listeners from the removed labels.
            filterTable.getLayout().deleteRow( rowIndex );
            FilterRow row = rows.remove( rowIndex );

            row.operatorLabel.removeMouseListener( operatorListener );
            row.removeLabel.removeMouseListener( removeRowListener );

            // rebuild the rows to apply the switching in head labels.
            rebuildRows( buildFilterVO() );
        }

        public Expr buildExpr( boolean validate )
        {
            // With validate set, values are parsed, so formatted editors give a Number or Date, or
            // null when parsing fails. Without it the raw text is kept, which rebuildRows needs in
            // order to restore typed input.
            Object value1 = null;
            Object value2 = null;
            if( validate )
            {
                value1 = readValue( valueField1 );
                value2 = readValue( valueField2 );
            }
            else
            {
                value1 = valueField1.getText();
                value2 = valueField2.getText();
            }

            ExprValue value = new ExprValue( value1, value2 );
            return new Expr( field, operator, value );
        }

        private Object readValue( JTextField tf )
        {
            if( tf instanceof JFormattedTextField )
            {
                // commitEdit is tried first and its parse failure is ignored. The text is then
                // parsed directly, so unparsable input gives null instead of an older committed
                // value.
                try
                {
                    ( (JFormattedTextField)tf ).commitEdit();
                }
                catch( ParseException ignore )
                {
                }

                try
                {
                    return ( (JFormattedTextField)tf ).getFormatter().stringToValue( tf.getText() );
                }
                catch( ParseException e )
                {
                    return null;
                }
            }
            // Plain text fields return their text unchanged, including an empty string.
            return tf.getText();
        }

        private void writeValue( Object value, JTextField tf )
        {
            // A null value leaves the editor empty. A Date going into a DateField uses setDate,
            // and everything else uses toString.
            if( value != null )
            {
                if( value instanceof Date && tf instanceof DateField )
                {
                    ( (DateField)tf ).setDate( (Date)value );
                }
                else
                {
                    tf.setText( value.toString() );
                }
            }
            // Every DateField gets background validation, whether or not a value was written.
            if( tf instanceof DateField )
            {
                ( (DateField)tf ).setBackgroundValidate( true );
            }
        }
    }

    /**
     * A formatted text field for numbers that marks invalid input with its background color.
     */
    public static class NumberTextField extends JFormattedTextField
    {

        /**
         * Light red background for text that does not parse as a number.
         */
        public static final Color INVALID_COLOR = new Color( 255, 179, 179 );

        /**
         * Create a new NumberTextField
         * 
         * @param format the format for the values.
         */
        public NumberTextField( NumberFormat format )
        {
            super( format );

            // On focus loss, parsable text is committed and unparsable text stays in place rather
            // than being reverted.
            setFocusLostBehavior( JFormattedTextField.COMMIT );
            // Turns grouping off on the given format, so numbers are written and read without
            // thousands separators.
            format.setGroupingUsed( false );

            getDocument().addDocumentListener( new DocumentListener()
            {

                @Override
                public void removeUpdate( DocumentEvent arg0 )
                {
                    updateBackground();
                }

                @Override
                public void insertUpdate( DocumentEvent arg0 )
                {
                    updateBackground();
                }

                // Only attribute changes arrive here; they leave the text unchanged, so the
                // background is not updated.
                @Override
                public void changedUpdate( DocumentEvent arg0 )
                {
                    // nothing
                }
            } );

            // An empty field does not parse, so it starts as invalid; the document listener
            // updates this once text such as an initial value is set.
            setBackground( INVALID_COLOR );
        }

        /**
         * Updates the background color.
         */
        private void updateBackground()
        {
            // Unparsable text shows light red while enabled. A disabled field always uses the
            // inactive color, parsable or not.
            if( getNumberValue() == null )
            {
                setBackground( isEnabled() ? INVALID_COLOR : UIManager.getColor( "TextField.inactiveBackground" ) );
            }
            else
            {
                setBackground( isEnabled() ? UIManager.getColor( "TextField.background" ) : UIManager
                    .getColor( "TextField.inactiveBackground" ) );
            }
        }

        @Override
        public void setEnabled( boolean b )
        {
            // The color depends on the enabled state, so it is recomputed on every change.
            super.setEnabled( b );
            updateBackground();
        }

        /**
         * Return the currently parsed number of this field.
         * 
         * @return the number of this text field or <code>null</code> if the text can't be parsed.
         */
        public Number getNumberValue()
        {
            try
            {
                // Parses the whole current text with the field's formatter instead of using the
                // last committed value; text the formatter rejects gives null.
                return (Number)getFormatter().stringToValue( getText() );
            }
            catch( ParseException e )
            {
                return null;
            }
        }

    }

}
