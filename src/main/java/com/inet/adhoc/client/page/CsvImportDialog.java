/*
 * A modal dialog for checking and adjusting how a CSV file is read before import. It shows the
 * delimiter and encoding choices and a table of the detected columns with their type and editable
 * name, plus a third date-format column when any column has patterns. Changing the delimiter or
 * encoding parses the stored CSV data again through CsvParser.createProps and swaps the new props
 * into the table model. Before the dialog is disposed, OK stores the current props and Cancel
 * stores null in the root pane client property "result", which can be read after the dialog
 * closes.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.CSVPropsVO;
import com.inet.adhoc.base.model.ColumnDescription;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.adhoc.client.csv.CsvParser;
import com.inet.adhoc.client.csv.Separator;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Dialog for the properties of an imported CSV file.
 */
@SuppressWarnings("serial")
public class CsvImportDialog extends JDialog
{
    /**
     * Offers every Separator constant; the renderer set in buildLayout shows them as localized
     * names.
     */
    private JComboBox delimiterBox = new JComboBox( Separator.values() );

    /**
     * Only these two encodings can be chosen; a props encoding outside this list leaves the first
     * one selected.
     */
    private JComboBox encodingBox = new JComboBox( new String[]{"UTF-8", "cp1252"} );

    private JButton cancelButton = new JButton( Msg.getMsg( "Cancel" ) );

    private JButton okButton = new JButton( Msg.getMsg( "OK" ) );

    private CsvColumnModel tableModel;

    /**
     * @param owner as defined in {@link JDialog#JDialog(Frame, String, boolean)}
     * @param props as defined by {@link CSVPropsVO}
     */
    public CsvImportDialog( Frame owner, CSVPropsVO props )
    {
        // Modal; the two constructors differ only in the type of the parent window.
        super( owner, Msg.getMsg( "csv.title" ), true );
        setProperties( props );
    }

    /**
     * @param owner as defined in {@link JDialog#JDialog(Dialog, String, boolean)}
     * @param props as defined by {@link CSVPropsVO}
     */
    public CsvImportDialog( Dialog owner, CSVPropsVO props )
    {
        super( owner, Msg.getMsg( "csv.title" ), true );
        setProperties( props );
    }

    /**
     * The model must exist before buildLayout, which builds the table on it and reads the initial
     * props. bindActions comes last, so presetting the combo boxes does not trigger a new parse.
     */
    private void setProperties( CSVPropsVO props )
    {
        delimiterBox.setName( "cbDelimiters" );
        encodingBox.setName( "cbEncoding" );
        tableModel = new CsvColumnModel( props );
        buildLayout();
        bindActions();
    }

    private void buildLayout()
    {
        // preferred size and fill size of the table layout
        double p = TableLayout.PREFERRED;
        double f = TableLayout.FILL;

        // layout
        TableComponent layout = new TableComponent( new double[]{.5, .5}, new double[]{p, p, p, p, f} );
        layout.setVGap( 10 );
        layout.setBorder( BorderFactory.createEmptyBorder( 10, 10, 0, 10 ) );
        // Constraints give the column and row (or a column and row range), then the horizontal and
        // vertical alignment. The heading and the table span both half-width columns, and the
        // table sits in the last row, which takes the remaining height.
        layout.add( new JLabel( Msg.getMsg( "csv.result" ) ), "0,0,1,0,l,c" );
        layout.add( new JLabel( Msg.getMsg( "csv.delimiter" ) ), "0,1,l,c" );
        layout.add( delimiterBox, "1,1,f,c" );
        layout.add( new JLabel( Msg.getMsg( "csv.encoding" ) ), "0,2,l,c" );
        layout.add( encodingBox, "1,2,f,c" );
        layout.add( new JLabel( Msg.getMsg( "csv.columns" ) ), "0,3,l,b" );
        // Rows are column descriptions. Only the name cell is editable, and selection and column
        // reordering are turned off.
        JTable jTable = new JTable( tableModel );
        jTable.getTableHeader().setReorderingAllowed( false );
        jTable.setColumnSelectionAllowed( false );
        jTable.setRowSelectionAllowed( false );
        JScrollPane scrollPane = new JScrollPane( jTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        // With the horizontal scrollbar turned off, the table keeps the width of the viewport.
        scrollPane.getViewport().setBackground( Color.WHITE );
        layout.add( scrollPane, "0,4,1,4,f,f" );

        // buttons
        JPanel btnPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 5 ) );
        btnPanel.add( okButton );
        btnPanel.add( cancelButton );

        // add all to dialog
        getContentPane().add( layout, BorderLayout.CENTER );
        getContentPane().add( btnPanel, BorderLayout.SOUTH );

        // set properties
        CSVPropsVO props = tableModel.getProps();
        // Preselects the stored encoding and delimiter. A separator of 0 means none is stored and
        // keeps the first entry; a symbol that matches no Separator also leaves the selection
        // unchanged.
        if( props.getEncoding() != null )
        {
            encodingBox.setSelectedItem( props.getEncoding() );
        }
        if( props.getSeparator() != 0 )
        {
            for( Separator separator : Separator.values() )
            {
                if( separator.getSymbol() == props.getSeparator() )
                {
                    delimiterBox.setSelectedItem( separator );
                    break;
                }
            }
        }
        encodingBox.setBackground( Color.WHITE );
        delimiterBox.setBackground( Color.WHITE );
        delimiterBox.setRenderer( new DefaultListCellRenderer()
        {

            @Override
            public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
                                                           boolean cellHasFocus )
            {
                // Only Separator values are replaced by localized labels; any other value is
                // rendered as given.
                if( value instanceof Separator )
                {
                    switch( (Separator)value )
                    {
                        case comma :
                            value = Msg.getMsg( "delimiter.comma" );
                            break;
                        case pipe :
                            value = Msg.getMsg( "delimiter.pipe" );
                            break;
                        case semicolon :
                            value = Msg.getMsg( "delimiter.semicolon" );
                            break;
                        case space :
                            value = Msg.getMsg( "delimiter.space" );
                            break;
                        case tab :
                            value = Msg.getMsg( "delimiter.tab" );
                            break;
                    }
                }
                return super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
            }
        } );
        // Column 0 receives the ColumnDescription itself from getValueAt and shows its type as
        // localized text and an icon, with the text key made of "type.adhoc.nr" followed by the
        // type.
        jTable.getColumnModel().getColumn( 0 ).setCellRenderer( new DefaultTableCellRenderer()
        {

            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
                                                            boolean hasFocus, int row, int column )
            {
                super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
                if( value instanceof ColumnDescription )
                {
                    ColumnDescription cd = (ColumnDescription)value;
                    setText( Msg.getMsg( "type.adhoc.nr" + cd.getType() ) );
                    setIcon( AHClientUtils.getIcon( cd.getType() ) );
                }
                return this;
            }
        } );
    }

    private void bindActions()
    {
        // bind actions
        ActionListener reloadListener = new ActionListener()
        {

            public void actionPerformed( ActionEvent e )
            {
                // Parses the original data again with the newly chosen delimiter and encoding
                // while keeping the name. fireTableDataChanged then makes the table reread its
                // rows from the new props.
                Separator separator = (Separator)delimiterBox.getSelectedItem();
                char delimiter = separator.getSymbol();
                String encoding = (String)encodingBox.getSelectedItem();
                CSVPropsVO oldProps = tableModel.getProps();
                CSVPropsVO newProps = CsvParser.createProps( oldProps.getName(), oldProps.getCsvData(), encoding,
                                                             delimiter );

                tableModel.setProps( newProps );
                tableModel.fireTableDataChanged();
            }
        };
        delimiterBox.addActionListener( reloadListener );
        encodingBox.addActionListener( reloadListener );
        ActionListener dialogListener = new ActionListener()
        {

            // Both buttons close the dialog. The button that was pressed decides whether "result"
            // holds the current props or null.
            public void actionPerformed( ActionEvent e )
            {
                // set result
                getRootPane().putClientProperty( "result", e.getSource() == okButton ? tableModel.getProps() : null );

                // close dialog
                dispose();
            }
        };
        cancelButton.addActionListener( dialogListener );
        okButton.addActionListener( dialogListener );
    }

    /**
     * Table rows are the columns of the CSV props: column 0 shows the type, column 1 the name, and
     * column 2, when present, the date format.
     */
    private class CsvColumnModel extends AbstractTableModel
    {

        private CSVPropsVO props;

        /**
         * Decides whether the third column exists; it is recomputed on every setProps.
         */
        private boolean hasPatterns;

        /**
         * @param props the CSV properties with the column descriptions
         */
        public CsvColumnModel( CSVPropsVO props )
        {
            setProps( props );
        }

        // just a setter for the props
        void setProps( CSVPropsVO props )
        {
            // set props
            this.props = props;

            // check for patterns
            hasPatterns = false;
            // A single column with non-null patterns is enough to show the date-format column.
            for( ColumnDescription cd : props.getColumns() )
            {
                if( cd.getPatterns() != null )
                {
                    hasPatterns = true;
                    break;
                }
            }
        }

        // just an getter for the props
        CSVPropsVO getProps()
        {
            return props;
        }

        /**
         * {@inheritDoc}
         */
        public int getRowCount()
        {
            // A null column list gives an empty table.
            return props.getColumns() == null ? 0 : props.getColumns().size();
        }

        /**
         * {@inheritDoc}
         */
        public int getColumnCount()
        {
            return hasPatterns ? 3 : 2;
        }

        /**
         * {@inheritDoc}
         */
        public Object getValueAt( int row, int column )
        {
            // An out-of-range row or a missing column list gives null. Column 1 returns the name;
            // every other column returns the ColumnDescription, so renderers can read its type.
            if( row >= 0 && props.getColumns() != null && row < props.getColumns().size() )
            {
                ColumnDescription cd = props.getColumns().get( row );
                if( column == 1 )
                {
                    return cd.getName();
                }
                return cd;
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public void setValueAt( Object aValue, int row, int column )
        {
            // Only column 1 is written. A blank or whitespace-only name is ignored, so the
            // previous name stays; otherwise the name is set on the row's ColumnDescription.
            if( column == 1 && aValue != null )
            {
                String newName = aValue.toString();
                if( newName.trim().length() > 0 )
                {
                    ColumnDescription cd = (ColumnDescription)getValueAt( row, 0 );
                    if( cd != null )
                    {
                        cd.setName( newName );
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isCellEditable( int row, int column )
        {
            return column == 1;
        }

        @Override
        public String getColumnName( int column )
        {
            // Any column after 1 is the date-format column.
            switch( column )
            {
                case 0 :
                    return Msg.getMsg( "store.upload.type" );
                case 1 :
                    return Msg.getMsg( "store.upload.name" );
                default :
                    return Msg.getMsg( "store.upload.dateFormat" );
            }
        }

    }
}
