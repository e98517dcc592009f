/*
 * Lists the datasources in a two-column table of name and driver, sorted case-insensitively by
 * name, and lets the user pick one. A settled selection change reports the choice as a property
 * change and page change, and a double-click on a selected row moves the wizard to the next page.
 * The manager button appears only for a local wizard whose config has a DatasourceManagerCall. It
 * opens that manager, then requests the updated datasource list and reloads the table while
 * keeping the previous choice. The model reads rows straight from the datasources field, so
 * setPageData fires a data change after replacing it.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.client.AHWizard;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * This page displays all known datasources in a table. From here the user can choose a datasource and
 * access the datasource manager.
 */
public class DatasourcePage extends PageComponent {

	/**
	 * Rows come from datasources: column 0 is the name, column 1 the driver. With no data there
	 * are zero rows and no values.
	 */
	private JTable table = new JTable( new AbstractTableModel() {

		@Override
		public Object getValueAt( int row, int col ) {
			if( datasources == null || datasources.getVOList() == null ) {
				return null;
			}
			DatasourceVO ds = datasources.getVOList().get( row );
			return col == 0 ? ds.getName() : ds.getDriver();
		}

		@Override
		public int getRowCount() {
			return datasources == null ? 0 : datasources.getSize();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName( int column ) {
			return Msg.getMsg( column == 0 ? "Name" : "Driver" );
		}
	} );
	private JButton managerButton = new JButton( Msg.getMsg( "DatasourceManager" ) );
	/**
	 * Set and sorted by setPageData; the table model and setUserChoices index into it.
	 */
	private VOList<DatasourceVO> datasources;

	/**
	 * Creates the ui of this page.
	 * 
	 * @param ahWizard the wizard to which this page is associated.
	 */
	public DatasourcePage( AHWizard ahWizard ) {
		super( PageType.Datasource, ahWizard );
		setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		table.setShowGrid( false );
		table.getTableHeader().setReorderingAllowed( false );
		table.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
			public void valueChanged( ListSelectionEvent e ) {
				if( !e.getValueIsAdjusting() ) {
					firePropertyChange( "PROP_USER_DATA_CHANGE", getPageType(), getUserChoices() );
					firePageChanged();
				}
			}
		} );

		table.addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent e ) {
				if( e.getClickCount() > 1 ) {
					if( getUserChoices() != null ) {
						getAhWizard()
								.actionPerformed( new ActionEvent( e.getSource(), e.getID(), "ACTION_NEXT" ) );
						firePageChanged();
					}
				}
			}
		} );
		// With a row sorter the user can re-sort by clicking headers, so view rows and model rows
		// can differ.
		table.setAutoCreateRowSorter( true );
		JScrollPane sp = new JScrollPane( table );
		sp.getViewport().setBackground( Color.WHITE );
		setLayout( new BorderLayout( 10, 10 ) );
		JPanel header = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
		header.add( managerButton );
		add( header, BorderLayout.EAST );
		managerButton.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				openDatasourceManager();
			}
		} );
		add( sp, BorderLayout.CENTER );

		// Hidden when the wizard is remote or no manager call is configured; setPageData checks
		// this again.
		managerButton.setVisible( !ahWizard.isRemote() && ahWizard.getConfig().getDatasourceManagerCall() != null );
	}

	/**
	 * Open the configured datasource manager, if possible, and update the datasources after the manager is closed.
	 */
	protected void openDatasourceManager() {
		DatasourceManagerCall dsmc = getAhWizard().getConfig().getDatasourceManagerCall();
		if( dsmc != null ) {
			// The current selection, possibly null, is handed to the manager so it can show it
			// selected.
			dsmc.callDatasourceManager( SwingUtilities.getWindowAncestor( this ), (DatasourceVO)getUserChoices() );
			ActionListener al = new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent ae ) {
					// The response arrives as the event source, and the updated list is read from
					// its properties.
					IResponse response = (IResponse)ae.getSource();
					VOList updatedList = (VOList)response.getProperties().get( "KEY_REQUEST_UPDATED_DATASOURCES" );
					// The choice is saved before setPageData and restored afterwards, so the same
					// name and driver stay selected if they are in the new list.
					VO selectedDS = getUserChoices();
					setPageData( updatedList );
					setUserChoices( selectedDS );
				}
			};
			IRequest req = getAhWizard().getConfig().getReqFactory().createUpdateDatsourcesRequest();
			getAhWizard().executeRequest( req, al, null );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public VO getUserChoices() {
		// getSelectedRow and getValueAt both work on view rows, so this reads the row the user
		// sees even after sorting.
		int row = table.getSelectedRow();
		if( row == -1 ) {
			return null;
		}
		String name = (String)table.getValueAt( row, 0 );
		String driver = (String)table.getValueAt( row, 1 );
		// Returns a new DatasourceVO built from the shown name and driver, not the instance held
		// in datasources.
		return new DatasourceVO( name, driver );
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPageData( VO pageData ) {
		managerButton.setVisible( !getAhWizard().isRemote()
				&& getAhWizard().getConfig().getDatasourceManagerCall() != null );
		datasources = (VOList<DatasourceVO>)pageData;
		if( datasources != null && datasources.getVOList() != null ) {
			// Sorts the list in place by lower-cased name, e.g. beta, Alpha, gamma become Alpha,
			// beta, gamma. This happens before fireTableDataChanged so the table shows the new
			// order.
			Collections.sort( datasources.getVOList(), new Comparator() {

				public int compareByName( DatasourceVO vo1, DatasourceVO vo2 ) {
					return vo1.getName().toLowerCase().compareTo( vo2.getName().toLowerCase() );
				}

				@Override
				public int compare( Object o1, Object o2 ) {
					return compareByName( (DatasourceVO)o1, (DatasourceVO)o2 );
				}
			} );
		}
		( (AbstractTableModel)table.getModel() ).fireTableDataChanged();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setUserChoices( VO userData ) {
		// Page changes are disabled while the selection is set and re-enabled in finally.
		setPageChangeEnabled( false );
		try {
			if( userData == null ) {
				table.clearSelection();
			} else {
				if( datasources != null && datasources.getSize() > 0 ) {
					// indexOf finds the model row by equals; a found index is converted to its
					// view row, e.g. model row 2 may be view row 0 after sorting by driver.
					int index = datasources.getVOList().indexOf( userData );
					index = index < 0 ? index : table.convertRowIndexToView( index );
					table.getSelectionModel().setSelectionInterval( index, index );
				}
			}
		} finally {
			setPageChangeEnabled( true );
		}
	}

}
