/*
 * Builds the wizard page for sums: a field list of data columns on the left and a table of sums on
 * the right. The table model reads and writes the shared sums list directly, and createRowValue
 * turns a field into a new sum with a generated name. getUserChoices hands out that same list.
 * Pressing a row's narrow second column opens a dialog on sumVO.copy(), and the row is replaced
 * only when the dialog reports a result. setPageData supplies the fields and the groups offered in
 * that dialog, and can lock the table when a restricted-report flag is set.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.SumPageDataVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.adhoc.client.AHWizard;
import com.inet.adhoc.client.gui.SplitPaneStyler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Page to select the summary to the data.
 */
public class SummaryPage extends PageComponent
{
    /**
     * The sums chosen by the user.
     */
    private VOList<SumVO> sums;

    /**
     * The table of sums.
     */
    private PageTable sumTable;

    /**
     * The groups of the report, offered as result positions of a sum.
     */
    private List<GroupVO> groups;

    /**
     * The fieldList.
     */
    private FieldList fieldList = new FieldList()
    {

        // The label is never added to a container; paintComponent sizes it and paints it by hand
        // over the list while the list is empty.
        private JLabel hintLabel;

        {
            // Wrapping the message in html lets the label break the text across lines to fit the
            // list's width.
            hintLabel = new JLabel( "<html>" + Msg.getMsg( "SumDialog.Columns.Hint" ) + "</html>" );
            hintLabel.setBorder( BorderFactory.createEmptyBorder(5,5,5,5) );
            hintLabel.setOpaque( true );
            hintLabel.setVerticalTextPosition( JLabel.CENTER );
            // Copies the list's own background, so the opaque label covers the empty list without
            // a visible box.
            hintLabel.setBackground( getBackground() );
            hintLabel.setForeground( Color.GRAY.brighter() );
            hintLabel.setFont( hintLabel.getFont().deriveFont( Font.BOLD, 16 ) );        }

        @Override
        protected void paintComponent( Graphics g )
        {
            super.paintComponent( g );
            // The hint shows only while the model has no entries. The label gets the list's size
            // just before painting, because it is not laid out by any container.
            if( getModel().getSize() == 0 )
            {
                hintLabel.setSize( getSize() );
                hintLabel.paint( g );
            }
        }

    };

    /**
     * The leftPanel.
     */
    private DragDropComponent columnsPanel;

    private DragDropComponent sumsPanel;

    /**
     * Read once when the page is created.
     */
    private String restrictedMessage = Msg.getMsg( "SumDialog.Columns.Restricted" );

    /**
     * Constructor.
     *
     * @param wizard the AHWizard.
     */
    public SummaryPage( AHWizard wizard )
    {
        super( PageType.Summary, wizard );

        columnsPanel = new DragDropComponent( Msg.getMsg( "Columns.data" ), fieldList, true );

        // The list must exist before createSumTable, because the table model's getRowCount reads
        // sums.getSize().
        sums = new VOList<>( new ArrayList<>() );
        sumTable = createSumTable();
        sumsPanel = new DragDropComponent( Msg.getMsg( "Sums.Sums" ), sumTable, false );

        setLayout( new BorderLayout() );
        JSplitPane splitPanel = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
        SplitPaneStyler.style( splitPanel );
        splitPanel.setDividerLocation( 200 );
        splitPanel.setLeftComponent( columnsPanel );
        splitPanel.setRightComponent( sumsPanel );
        add( splitPanel, BorderLayout.CENTER );

        fieldList.addListener( sumTable );
        // Aliases are shown only in data view mode.
        fieldList.setShowAliases( wizard.isDataViewMode() );
    }

    private PageTable createSumTable()
    {
        // Assigns the field as well as returning it, so the mouse listener below reads sumTable
        // through the field; the constructor then stores the same instance again.
        sumTable = new PageTable( createTableModel(), this );

        TableColumnModel columnModel = sumTable.getColumnModel();
        TableColumn column = columnModel.getColumn( 0 );
        column.setCellRenderer( new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent( JTable table,
                                                            Object value,
                                                            boolean isSelected,
                                                            boolean hasFocus,
                                                            int row,
                                                            int column )
            {
                // Column 0 values are SumVO objects from getValueAt. The name is passed to super
                // for the default text and styling, and the icon comes from the sum's first field.
                SumVO sumVO = (SumVO)value;
                JLabel cell =
                    (JLabel)super.getTableCellRendererComponent( table, sumVO.getName(), isSelected, hasFocus, row, column );
                cell.setIcon( AHClientUtils.getIcon( sumVO.getFirstField() ) );
                cell.setText( sumVO.getName() );
                return cell;
            }
        } );
        // Column 1 has no value (getValueAt returns null). Every row shows the same centred icon,
        // and a maximum width of 20 keeps it a narrow clickable strip.
        column = columnModel.getColumn( 1 );
        column.setCellRenderer( new DefaultTableCellRenderer()
        {
            {
                setHorizontalAlignment( SwingConstants.CENTER );
                setIcon( PageIcons.sumHeaderIcon );
            }
        } );
        column.setMaxWidth( 20 );
        sumTable.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                // Final because dialogListener captures it; the dialog later writes back to the
                // row index taken at the moment of the press.
                final int row = sumTable.rowAtPoint( e.getPoint() );
                int column = sumTable.columnAtPoint( e.getPoint() );
                // rowAtPoint gives -1 when the press falls below the last row.
                if( column == 1 && row != -1 )
                {
                    SumVO sumVO = getSumAt( row );
                    if( sumVO != null )
                    {
                        // Only FieldVO entries of the field list are offered to the dialog; any
                        // other model elements are skipped.
                        List<FieldVO> fields = new ArrayList<>();
                        ListModel fieldListModel = fieldList.getModel();
                        for( int i = 0; i < fieldListModel.getSize(); i++ )
                        {
                            Object value = fieldListModel.getElementAt( i );
                            if( value instanceof FieldVO )
                            {
                                fields.add( (FieldVO)value );
                            }
                        }

                        // Collects the names of all other sums, leaving out the edited one, so its
                        // current name does not count as taken. For example, with sums A, B, C and
                        // B edited, the list is [A, C].
                        List<String> sumNames = new ArrayList<>();
                        for( SumVO sum : sums.getVOList() )
                        {
                            if( !sumVO.getName().equals( sum.getName() ) )
                            {
                                sumNames.add( sum.getName() );
                            }
                        }

                        ActionListener dialogListener = new ActionListener()
                        {
                            @Override
                            public void actionPerformed( ActionEvent e )
                            {
                                // A null result leaves the table and the page unchanged.
                                SumVO updatedSum = ( (SumDialog)e.getSource() ).getResult();
                                if( updatedSum != null )
                                {
                                    // Replaces the sum in place, then refreshes the table and
                                    // tells listeners the page changed.
                                    sums.getVOList().set( row, updatedSum );
                                    sumTable.getPageModel().fireTableDataChanged();
                                    firePageChanged();
                                }
                            }
                        };

                        // The dialog gets sumVO.copy() rather than the listed object, and the
                        // table changes only through dialogListener.
                        final SumDialog dialog = SumDialog.createDialog( SwingUtilities.getWindowAncestor( SummaryPage.this ),
                                                                         dialogListener,
                                                                         sumVO.copy(),
                                                                         sumNames.toArray( new String[0] ),
                                                                         fields,
                                                                         groups, getAhWizard().isDataViewMode() );
                        // With the internal authenticator, editing in the dialog is switched off.
                        if( getAhWizard().getConfig().isInternalAuthenticator() )
                        {
                            dialog.disableEditing();
                        }
                        // Places the dialog just below the pressed cell, converting the cell's
                        // bottom-left corner from table coordinates to screen coordinates.
                        Rectangle cellRect = sumTable.getCellRect( row, column, true );
                        Point point = new Point( cellRect.x, cellRect.y + cellRect.height );
                        SwingUtilities.convertPointToScreen( point, sumTable );
                        dialog.setLocation( point );
                        dialog.setVisible( true );
                    }
                }
            }
        } );

        sumTable.setHandleColumn( 0 );
        sumTable.configureHandleColumn( 2 );

        return sumTable;
    }

    private PageTableModel createTableModel()
    {
        return new PageTableModel()
        {

            @Override
            public int getColumnCount()
            {
                // Three columns: the sum, the edit icon column and a third; only column 0 returns
                // a value.
                return 3;
            }

            @Override
            public int getRowCount()
            {
                return sums.getSize();
            }

            @Override
            public Object getValueAt( int rowIndex, int columnIndex )
            {
                if( columnIndex == 0 )
                {
                    return getSumAt( rowIndex );
                }
                return null;
            }

            @Override
            public Object createRowValue( FieldVO fieldVO )
            {
                // The new sum takes its field from the argument and uses the default locale and
                // the wizard's data view mode.
                SumVO sumVO = new SumVO( fieldVO, Locale.getDefault(), getAhWizard().isDataViewMode() );
                List<String> sumNames = new ArrayList<>();
                if( sums.getSize() > 0 )
                {
                    for( SumVO sum : sums.getVOList() )
                    {
                        sumNames.add( sum.getName() );
                    }
                }
                // generateLocalizedName receives every existing sum name, so the new sum gets a
                // name not already in that list.
                sumVO.setName( SumVO.generateLocalizedName( sumVO,
                                                            sumNames.toArray( new String[0] ),
                                                            getAhWizard().isDataViewMode(), Locale.getDefault() ) );
                return sumVO;
            }

            @Override
            public void setRowValue( int row, Object object )
            {
                // Inserts at row, shifting later sums down, rather than overwriting the sum there.
                sums.getVOList().add( row, (SumVO)object );
            }

            @Override
            public Object removeRow( int row )
            {
                // Returns the removed SumVO to the caller.
                return sums.getVOList().remove( row );
            }
        };
    }

    /**
     * Returns the sum at a specific row.
     *
     * @param row the row
     * @return the SumVO, or null if the row is out of range
     */
    private SumVO getSumAt( int row )
    {
        // Rows outside 0 to size minus 1 yield null; the renderer and the mouse handler both rely
        // on this path for indexes past the end.
        if( row >= 0 && row < sums.getSize() )
        {
            return sums.getVOList().get( row );
        }
        return null;
    }

    @Override
    public void setPageData( VO pData )
    {
        // Only an XMLSerializableBoolean holding true locks the table; a missing property or any
        // other type counts as unrestricted.
        Object restricted = getClientProperty( "KEY_READY_REPORT" );
        boolean isRestricted = restricted instanceof XMLSerializableBoolean && ((XMLSerializableBoolean)restricted).getValue();
        sumTable.getPageModel().setLocked( isRestricted );
        // Locking also swaps the drop hint for the restricted message.
        sumsPanel.setStatusText( isRestricted ? restrictedMessage : DragDropComponent.DROP_TEXT);

        SumPageDataVO pageData = (SumPageDataVO)pData;
        // Null page data gives an empty field list and null groups.
        FieldVO[] fields = pageData == null ? new FieldVO[0] : pageData.getFields().toArray( new FieldVO[0] );
        groups = pageData == null ? null : pageData.getGroups();
        fieldList.setFields( fields, getAhWizard().isDataViewMode() );
    }

    @Override
    public VO getUserChoices()
    {
        // Returns the live list that the table edits, so later changes on the page show up in the
        // returned object.
        return sums;
    }

    @Override
    public void setUserChoices( VO userChoices )
    {
        // Null or empty choices reset the sums to a fresh empty list. Otherwise the given list is
        // placed into the existing VOList, so the table model, which holds that same sums object,
        // sees the new rows.
        VOList<SumVO> choices = (VOList<SumVO>)userChoices;
        if( choices == null || choices.getSize() == 0 )
        {
            this.sums.setVOList( new ArrayList<>() );
        }
        else
        {
            this.sums.setVOList( choices.getVOList() );
        }
    }
}
