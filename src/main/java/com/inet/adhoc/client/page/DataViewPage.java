/*
 * Shows the data views offered by the wizard in a list. For the selected view it lists the fields
 * and shows the description in the default locale. A settled selection change updates both panels
 * and reports the new choice as a property change and a page change. A double-click on a selected
 * entry moves the wizard to the next page. setPageData fills the list and setUserChoices selects
 * an entry, both with page changes disabled around the update. When the wizard has upload active,
 * a button lets the user pick a CSV file, confirm import settings in a dialog and send them to the
 * wizard as a data upload request.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.CSVPropsVO;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.adhoc.client.AHWizard;
import com.inet.adhoc.client.csv.CsvParser;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.Request;
import com.inet.viewer.JErrorDialog;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * This is the page with the available DataViews.
 */
public class DataViewPage extends PageComponent {

	/**
	 * Holds the DataViewVO entries given by setPageData; its single selection is the page's user
	 * choice.
	 */
	private JList dataViewList;

	private DragDropComponent dataViewPanel;

	/**
	 * Only added to the layout when the wizard has upload active; otherwise it is created but
	 * never shown.
	 */
	private JButton csvButton;

	/**
	 * Shows the fields of the selected data view and is display only, since its selection model
	 * reports no index as selected.
	 */
	private JList columnList;

	private DragDropComponent columnPanel;

	/**
	 * Read-only text area with the selected view's description; empty when nothing is selected.
	 */
	private JTextPane descriptionPane;

	/**
	 * Creates the ui of this page.
	 * 
	 * @param ahWizard the wizard to which this page is associated.
	 */
	public DataViewPage( AHWizard ahWizard ) {
		super( PageType.DataView, ahWizard );

		dataViewList = new JList();
		dataViewList.setName( "DataViewPage.dwList" );
		columnList = new JList();
		columnList.setName( "DataViewPage.colList" );

		dataViewPanel = new DragDropComponent( Msg.getMsg( "DataView.DataViewName" ), dataViewList, false );
		dataViewPanel.setStatusText( Msg.getMsg( "DataView.ListHint" ) );
		columnPanel = new DragDropComponent( Msg.getMsg( "DataView.Columns" ), columnList, false );
		columnPanel.setStatusText( Msg.getMsg( "DataView.ViewHint" ) );
		csvButton = new JButton( Msg.getMsg( "csv.button" ) );
		// There are two columns, 200 pixels wide and the rest. The three rows are as follows: the
		// lists fill the height, the middle row takes the CSV button's preferred height, and the
		// description gets 80 pixels.
		double[] columns = { 200, TableLayout.FILL };
		double[] rows = { TableLayout.FILL, TableLayout.PREFERRED, 80 };
		TableLayout layout = new TableLayout( columns, rows );
		layout.setHGap( 10 );
		layout.setVGap( 5 );
		//fixme don't use a fixed value;

		setLayout( layout );

		descriptionPane = new JTextPane();
		descriptionPane.putClientProperty( "PROP_NO_DND_VIEW", Boolean.TRUE );
		DragDropComponent descriptionScrollPane = new DragDropComponent( Msg.getMsg( "Description" ), descriptionPane,
				false );
		if( ahWizard.isUploadActive() ) {
			add( dataViewPanel, "0,0,f,f" );
			// Cell "1,0,1,1" spans column 1 from row 0 to row 1, so the column list also covers
			// the height of the CSV button row.
			add( columnPanel, "1,0,1,1,f,f" );
			add( csvButton, "0,1,f,c" );
			// Spans both columns on the last row.
			add( descriptionScrollPane, "0,2,1,2,f,f" );
		} else {
			add( dataViewPanel, "0,0,f,f" );
			add( columnPanel, "1,0,f,f" );
			add( descriptionScrollPane, "0,2,1,2,f,f" );
		}

		initListeners();
	}

	private void initListeners() {
		// Description panel
		descriptionPane.setBackground( Color.WHITE );
		descriptionPane.setEditable( false );

		// Data view panel
		dataViewList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		dataViewList.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
			public void valueChanged( ListSelectionEvent e ) {
				// Reacts only once the selection has settled, so intermediate adjusting events do
				// not each rebuild the panels.
				if( !e.getValueIsAdjusting() ) {
					DataViewVO userChoices = getUserChoices();
					// No selection gives an empty field list and an empty description.
					columnList.setListData( userChoices == null ? new FieldVO[0]
							: userChoices.getFields().toArray( new FieldVO[0] ) );
					descriptionPane.setText( userChoices == null ? "" : userChoices.getDisplayDescription( Locale
							.getDefault() ) );
					// Moves the caret to the start so a long description is shown from its top.
					descriptionPane.setCaretPosition( 0 );
					// Notifies listeners with the page type as old value and the selected
					// DataViewVO, or null, as new value, then signals the page change.
					firePropertyChange( "PROP_USER_DATA_CHANGE", getPageType(), userChoices );
					firePageChanged();
				}
			}
		} );

		dataViewList.addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent e ) {
				// A double-click on a selected entry acts like the Next button by sending
				// ACTION_NEXT to the wizard; with no selection it does nothing.
				if( e.getClickCount() > 1 ) {
					if( getUserChoices() != null ) {
						getAhWizard()
								.actionPerformed( new ActionEvent( e.getSource(), e.getID(), "ACTION_NEXT" ) );
						firePageChanged();
					}
				}
			}
		} );

		dataViewList.setCellRenderer( new DefaultListCellRenderer() {

			public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus ) {

				DefaultListCellRenderer renderer = (DefaultListCellRenderer)super.getListCellRendererComponent( list,
						value, index, isSelected, cellHasFocus );

				// DataViewVO entries show their display name in the default locale; other values
				// keep the default text.
				if( value instanceof DataViewVO ) {
					renderer.setText( ( (DataViewVO)value ).getDisplayName( Locale.getDefault() ) );
				}

				return renderer;
			}

		} );

		// Column panel (View)
		columnList.setSelectionModel( new DefaultListSelectionModel() {
			// Reporting every index as unselected keeps the column list free of selection
			// highlighting.
			public boolean isSelectedIndex( int index ) {
				return false;
			}
		} );

		columnList.setCellRenderer( new DefaultListCellRenderer() {

			public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus ) {

				// Passes false for selected and focus so no cell is drawn highlighted or with a
				// focus border.
				DefaultListCellRenderer renderer = (DefaultListCellRenderer)super.getListCellRendererComponent( list,
						value, index, false, false );

				if( value instanceof FieldVO ) {
					renderer.setHorizontalAlignment( SwingConstants.LEFT );
					renderer.setHorizontalTextPosition( SwingConstants.RIGHT );
					FieldVO fieldVO = (FieldVO)value;
					// The text is placed right of the icon, and AHClientUtils chooses the icon for
					// each field.
					renderer.setText( fieldVO.getDisplayName( true ) );
					renderer.setIcon( AHClientUtils.getIcon( fieldVO ) );
				}

				return renderer;
			}

		} );

		csvButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				JFileChooser fc = new JFileChooser();
				fc.setDialogTitle( Msg.getMsg( "csv.title" ) );
				fc.setFileFilter( new FileFilter() {

					public boolean accept( File f ) {
						// Directories are accepted so the user can navigate. Files are accepted
						// only if the name ends in .csv in any case, e.g. DATA.CSV.
						return f.isDirectory() || f.isFile() && f.getName().toLowerCase().endsWith( ".csv" );
					}

					public String getDescription() {
						return "Comma-separated values (*.csv)";
					}
				} );

				if( JFileChooser.APPROVE_OPTION == fc.showOpenDialog( DataViewPage.this ) ) {
					File file = fc.getSelectedFile();
					if( file != null ) {
						try {
							FileInputStream fis = new FileInputStream( file );
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							byte[] buffer = new byte[65535];
							int len;
							// Reads the whole file into memory in chunks of up to 65535 bytes;
							// read returns -1 at end of file, which stops the loop.
							while( ( len = fis.read( buffer ) ) >= 0 ) {
								bos.write( buffer, 0, len );
							}
							fis.close();
							// The file name and full contents go to CsvParser, which builds the
							// import settings that the dialog starts from.
							CSVPropsVO props = CsvParser.createProps( file.getName(), bos.toByteArray(), "UTF-8",
									(char)0 );

							CsvImportDialog dlg;
							// The dialog is owned by the page's Frame or Dialog ancestor when
							// there is one; otherwise it has no owner.
							Window windowAncestor = SwingUtilities.getWindowAncestor( DataViewPage.this );
							if( windowAncestor instanceof Frame ) {
								dlg = new CsvImportDialog( (Frame)windowAncestor, props );
							} else if( windowAncestor instanceof Dialog ) {
								dlg = new CsvImportDialog( (Dialog)windowAncestor, props );
							} else {
								dlg = new CsvImportDialog( (Dialog)null, props );
							}
							dlg.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
							dlg.setSize( 500, 400 );
							dlg.setLocationRelativeTo( DataViewPage.this );
							dlg.setVisible( true );

							// the dialog stores the confirmed settings as client property of its root pane
							props = (CSVPropsVO)dlg.getRootPane().getClientProperty( "result" );
							// Only a non-null result leads to an upload. That upload is a
							// DataUpload request carrying a CSVData page with the settings, plus
							// upload status COMPLETE under KEY_UPLOAD_LIMIT. The wizard executes
							// it with its update-page listener.
							if( props != null ) {
								HashMap params = new HashMap();
								params.put( "KEY_UPLOAD_LIMIT", new XMLSerializableString(
										AHConstants.UploadStatus.COMPLETE.name() ) );
								IRequest req = new Request( AHCommand.DataUpload, new Page( PageType.CSVData, props,
										null ), params );
								ActionListener al = getAhWizard().getUpdatePageListener();
								getAhWizard().executeRequest( req, al, req.getCommand().name() );
							}
						} catch( IOException ioe ) {
							// Read failures are shown in an error dialog, and nothing is uploaded.
							JErrorDialog.showError( DataViewPage.this, ioe );
						}
					}
				}
			}
		} );
	}

	/**
	 * {@inheritDoc}
	 */
	public DataViewVO getUserChoices() {
		// Null when nothing is selected.
		return (DataViewVO)dataViewList.getSelectedValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPageData( VO pageData ) {
		// Page changes are disabled while the list is refilled and re-enabled in finally, even if
		// the cast to VOList throws.
		setPageChangeEnabled( false );
		try {
			VOList voList = (VOList)pageData;
			// A null or empty list gives an empty list.
			dataViewList.setListData( voList == null || voList.getSize() == 0 ? new DataViewVO[0] : voList.getVOList()
					.toArray() );
		} finally {
			setPageChangeEnabled( true );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setUserChoices( VO userData ) {
		setPageChangeEnabled( false );
		try {
			if( userData == null ) {
				dataViewList.clearSelection();
			} else {
				// Matched by equals and scrolled into view; a value not in the list clears the
				// selection.
				dataViewList.setSelectedValue( userData, true );
			}
		} finally {
			setPageChangeEnabled( true );
		}
	}

}
