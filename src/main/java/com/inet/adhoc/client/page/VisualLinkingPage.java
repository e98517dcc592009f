/*
 * Lets the user pick tables of the datasource given as page data and place them on a VLComponent
 * canvas. setPageData fills the list from a DatabaseVO, setUserChoices rebuilds the canvas from a
 * JoinListVO, and getUserChoices reads the canvas back out. On a double click in the list, a table
 * source that reports isEmpty is first sent to the server by requestFields; its callback replaces
 * the entry in the datasource's list and then places the detailed table. Any other table is placed
 * at once by addTable. Placing a table and any user input on the canvas both call firePageChanged.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.client.AHWizard;
import com.inet.adhoc.client.gui.SplitPaneStyler;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

/**
 * The page where the user places tables of the chosen datasource on a canvas and links their fields. A double click on
 * a table of the list places it on the canvas.
 */
public class VisualLinkingPage extends PageComponent
{
    /**
     * Holds the TableSourceVO objects of the current database; the mouse listener casts the
     * selection back to that type.
     */
    private JList tableList = new JList();

    private VLComponent linking = new VLComponent();

    /**
     * Null until setPageData runs; requestFields and its callback read it without a null check.
     * With null page data the list is empty, so no table can be selected.
     */
    private DatabaseVO database;

    /**
     * Creates the ui of this page.
     *
     * @param wizard the wizard to which this page is associated.
     */
    public VisualLinkingPage( AHWizard wizard )
    {
        super( PageType.VisualLinking, wizard );
        setLayout( new BorderLayout() );
        tableList.setName( "VisualLinkingPage.tables" );
        tableList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        tableList.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                TableSourceVO table = (TableSourceVO)tableList.getSelectedValue();
                // A click count above one is a double click; the null check covers a click when
                // nothing is selected.
                if( e.getClickCount() > 1 && table != null )
                {
                    // An empty table source is completed by the server before it is placed.
                    if( table.isEmpty() )
                    {
                        requestFields( table );
                    }
                    else
                    {
                        addTable( table );
                    }
                }
            }
        } );
        // Edits on the canvas mark the page as changed, just as placing a table does.
        linking.addPropertyChangeListener( VLComponent.PROPERTY_USER_INPUT, new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent e )
            {
                firePageChanged();
            }
        } );
        // Passing false makes the box a drop target and sets its drop hint; the next line replaces
        // that hint with this page's message.
        DragDropComponent tables = new DragDropComponent( Msg.getMsg( "VisualLink.tables" ), tableList, false );
        tables.setStatusText( Msg.getMsg( "VisualLink.MessageLine1" ) );
        JSplitPane split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, tables, new JScrollPane( linking ) );
        SplitPaneStyler.style( split );
        split.setDividerLocation( 180 );
        add( split, BorderLayout.CENTER );
    }

    /**
     * Asks the server for the fields of a table and places the table when they arrive.
     * @param table the table without fields
     */
    private void requestFields( final TableSourceVO table )
    {
        // The whole table list of the datasource goes along with the requested table.
        IRequest request = getAhWizard().getConfig().getReqFactory().createTablesourceDetailRequest( table,
                database.getTableSourceList() );
        getAhWizard().executeRequest( request, new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                IResponse response = (IResponse)e.getSource();
                // The first table source in the response's user choices is taken as the detailed
                // form of the requested table.
                TableSourceVO detail = ( (JoinListVO)response.getCurrentPage().getUserChoices() ).getTableSourceList().get( 0 );
                List<TableSourceVO> tables = database.getTableSourceList();
                // Puts the detail at the position of the requested table, so the datasource's list
                // and the placed table are the same object.
                tables.set( tables.indexOf( table ), detail );
                addTable( detail );
            }
        }, request.getCommand().name() );
    }

    /**
     * Places a table on the canvas, once.
     * @param table the table
     */
    private void addTable( TableSourceVO table )
    {
        // The contains check relies on TableSourceVO equality, so a repeated double click neither
        // adds the table twice nor fires a page change.
        if( !linking.getTablesources().contains( table ) )
        {
            linking.addTablesource( table, null );
            linking.updateGUI();
            firePageChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData( VO pageData )
    {
        database = (DatabaseVO)pageData;
        // toArray takes a snapshot of the list; null page data clears the list.
        tableList.setListData( database == null ? new Object[0] : database.getTableSourceList().toArray() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserChoices( VO userChoices )
    {
        JoinListVO joins = (JoinListVO)userChoices;
        // The canvas is cleared first, so it shows only the given choices; null choices leave it
        // empty, with null joins.
        linking.removeAll();
        if( joins != null )
        {
            for( TableSourceVO table : joins.getTableSourceList() )
            {
                linking.addTablesource( table, null );
            }
        }
        // The canvas gets its own list, so its changes to the joins do not change the list held by
        // the VO that was passed in.
        linking.setJoins( joins == null ? null : new ArrayList<>( joins.getJoinList() ) );
        linking.updateGUI();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VO getUserChoices()
    {
        // The canvas builds the choices from the placed tables and their joins.
        return linking.getJoinListVO();
    }
}
