/*
 * Each test walks the wizard to one page and works its Swing components as a user would. It then
 * leaves the page with next, open or show, so the page sends its choices. Finally it checks the
 * recorded requests through sent, and sometimes the preview text. The helpers linking, press, drop
 * and field build on the inherited find, edt, doubleClick, open, dataView and chooseReport.
 * Assertions on sent must come after that navigation; called earlier, sent finds no request for
 * the page, or an older one.
 */
package com.inet.adhoc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.ChartVO;
import com.inet.adhoc.base.model.ColumnVO;
import com.inet.adhoc.base.model.CrosstabVO;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.DocumentVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.MailingLabelVO;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.model.ReportTypesMapVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.client.config.MessageAdapter;
import com.inet.adhoc.client.page.ChartPage;
import com.inet.adhoc.client.page.ChartTypePanel;
import com.inet.adhoc.client.page.DragDropComponent;
import com.inet.adhoc.client.page.FieldList;
import com.inet.adhoc.client.page.FilterPage;
import com.inet.adhoc.client.page.PageComponent;
import com.inet.adhoc.client.page.PageSwitcherPanel;
import com.inet.adhoc.client.page.PageTable;
import com.inet.adhoc.client.page.ReportPage;
import com.inet.adhoc.client.page.RulerPanel;
import com.inet.adhoc.client.page.SumDialog;
import com.inet.adhoc.client.page.TSComponent;
import com.inet.adhoc.client.page.VLComponent;
import com.inet.adhoc.io.Request;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Drives the wizard of the client with the real connector against the server stand-in, page by page as a user does.
 */
@SuppressWarnings( "rawtypes" )
public class AHWizardTest extends WizardTestSupport
{
    @Test
    public void reportPage() throws Exception
    {
        ReportPage page = (ReportPage)wizard.getCurrentPageComponent();
        // NumberVO 1 picks the report type with id 1, which the assertion expects to be named
        // "Compact list".
        edt( () -> page.setUserChoices( new NumberVO( 1 ) ) );
        assertEquals( "Compact list", page.getSelectedReportName() );
        next(); // as a double click on the report does
        assertEquals( PageType.Datasource, wizard.getCurrentPageComponent().getPageType() );
        // The last Report request must carry the same NumberVO, so the choice travelled with the
        // page change.
        assertEquals( new NumberVO( 1 ), sent( PageType.Report ) );
        assertTrue( wizard.getTitleText().contains( "Compact list" ) );

        ReportPage report = (ReportPage)open( PageType.Report );
        // The scroll pane whose view is not the category JList holds the thumbnail panel.
        JComponent thumbnails = (JComponent)find( report, JScrollPane.class, c -> !( c.getViewport().getView() instanceof JList ) ).getViewport().getView();
        Component last = thumbnails.getComponent( thumbnails.getComponentCount() - 1 );
        // Validating first lays out the thumbnails, so the press at 5,5 lands inside the last one
        // and selects it.
        edt( () -> {
            frame.validate();
            last.dispatchEvent( new MouseEvent( last, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false ) );
        } );
        String name = report.getSelectedReportName();
        edt( () -> thumbnails.getActionMap().get( "down" ).actionPerformed( null ) ); // as the Down key does in the last row
        // Down in the last row must neither wrap nor clear the selection.
        assertEquals( name, report.getSelectedReportName() );

        // Two categories, "Layouts" with report id 0 and "History" with id 1000; the copies into
        // HashMap and ArrayList make the collections mutable, unlike those from Map.of and
        // List.of.
        ReportTypesMapVO types = new ReportTypesMapVO();
        types.setReportTypesMap( new HashMap<>( Map.of( "Layouts", new ArrayList<>( List.of( new ReportTypeVO( 0, null, "List" ) ) ),
                                                      "History", new ArrayList<>( List.of( new ReportTypeVO( 1000, null, "Last" ) ) ) ) ) );
        JList categories = find( report, JList.class, c -> true );
        edt( () -> {
            report.setPageData( types );
            // Selecting index 1 before 0 makes the return to "All" a real selection change, even
            // when 0 was selected already.
            categories.setSelectedIndex( 1 );
            categories.setSelectedIndex( 0 ); // the user clicks "All"
        } );
        // After the new data and the return to "All", the panel must hold exactly one thumbnail.
        assertEquals( 1, thumbnails.getComponentCount() );

        PageSwitcherPanel switcher = find( report, PageSwitcherPanel.class, c -> true );
        JLabel other = new JLabel();
        // The added entry has the group key "Other", which differs from the report page's own
        // group, so the switcher adds a group header as well as the entry.
        edt( () -> switcher.addEntry( new PageSwitcherPanel.PageEntry()
        {
            public String getLabel()
            {
                return "Other";
            }

            public JComponent getComponent()
            {
                return other;
            }

            public void activate()
            {
            }

            public String getGroupKey()
            {
                return "Other";
            }
        } ) ); // a second group: its name at 2, the entry at 3
        edt( () -> {
            // selectIndex runs off the event thread here, while the event thread waits in join.
            Thread background = new Thread( () -> switcher.selectIndex( 3, false ) );
            background.start();
            try
            {
                background.join();
            }
            catch( InterruptedException e )
            {
                throw new AssertionError( e );
            }
            assertEquals( null, other.getParent() ); // left to the event thread
        } );
        // This edt call runs after the previous one has finished, so the switch queued from the
        // background thread has attached the label by now.
        edt( () -> assertEquals( switcher, other.getParent() ) );
        open( PageType.Report ); // sends the choices the key left unsent
    }

    @Test
    public void datasourcePage() throws Exception
    {
        // chooseReport leaves the wizard on the datasource page, whose first JTable lists the
        // datasources.
        JTable table = find( chooseReport(), JTable.class, c -> true );
        String name = (String)table.getValueAt( 0, 0 );
        edt( () -> table.setRowSelectionInterval( 0, 0 ) );
        // Double-clicking the selected first row moves on to the linking page and sends a
        // DatasourceVO with that row's name.
        doubleClick( table, new Point( 5, 5 ) );
        assertEquals( PageType.VisualLinking, wizard.getCurrentPageComponent().getPageType() );
        assertEquals( name, ( (DatasourceVO)sent( PageType.Datasource ) ).getName() );

        PageComponent page = wizard.getPageComponent( PageType.Datasource, false );
        // Three datasources, A to C, so a descending sort puts the view rows in a different order
        // from the model rows.
        VOList<DatasourceVO> list = new VOList<>( new ArrayList<>( List.of( new DatasourceVO( "A", "d" ), new DatasourceVO( "B", "d" ), new DatasourceVO( "C", "d" ) ) ) );
        edt( () -> {
            page.setPageData( list );
            table.getRowSorter().toggleSortOrder( 0 );
            table.getRowSorter().toggleSortOrder( 0 ); // two clicks on the header: Z to A
            page.setUserChoices( new DatasourceVO( "A", "d" ) ); // as the refresh after the datasource manager does
        } );
        // After two header clicks, A is the last view row but still model row 0; the choice must
        // still be A, so selection and reading map between view and model indexes.
        assertEquals( "A", ( (DatasourceVO)page.getUserChoices() ).getName() );
    }

    @Test
    public void visualLinkingPage() throws Exception
    {
        PageComponent page = linking();
        VLComponent canvas = find( page, VLComponent.class, c -> true );
        // Each table added by linking() shows up on the canvas, and the request list holds two
        // GetTableSourceDetails requests.
        assertEquals( 2, canvas.getTSComponents().length );
        assertEquals( 2, sent.stream().filter( r -> r.getCommand() == AHCommand.GetTableSourceDetails ).count() );
        FieldVO customer = field( canvas, "Customers", "CustomerID" );
        FieldVO order = field( canvas, "Orders", "OrderID" );
        // what dropping one on the other and choosing Full Outer does; the ids never match, so both sides stay alone
        edt( () -> canvas.getJoins().add( new JoinVO( customer, order, JoinVO.JOINTYPE_FULL_OUTER, 0 ) ) );
        next(); // skips the data view page, the other way to the data
        PageComponent columns = wizard.getCurrentPageComponent();
        assertEquals( PageType.Column, columns.getPageType() );
        // Leaving the linking page sent a JoinListVO with both tables and the join added above,
        // Orders on its second side.
        JoinListVO joins = (JoinListVO)sent( PageType.VisualLinking );
        assertEquals( 2, joins.getTableSourceList().size() );
        assertEquals( "Orders", joins.getJoinList().get( 0 ).getSecondTSName() );
        FieldList fields = find( columns, FieldList.class, c -> true );
        // The column page's field list offers fields from both tables.
        assertTrue( index( fields, "Name" ) >= 0 && index( fields, "OrderDate" ) >= 0 );
        doubleClick( fields, "Name" );
        doubleClick( fields, "OrderID" );
        String preview = show();
        // With Name and OrderID as columns, the preview shows a customer name and the order id
        // 106.
        assertTrue( preview, preview.contains( "Alfred Meyer" ) && preview.contains( "106" ) );

        // Reopens the linking page and clicks 2 pixels inside the close area of the Orders table,
        // which removes that table from the canvas.
        TSComponent orders = find( open( PageType.VisualLinking ), TSComponent.class, c -> c.getTableSourceVO().getAlias().equals( "Orders" ) );
        Rectangle close = orders.getCloseArea();
        edt( () -> orders.dispatchEvent( new MouseEvent( orders, MouseEvent.MOUSE_CLICKED, 0, 0, close.x + 2, close.y + 2, 1, false ) ) );
        ColumnVO chosen = (ColumnVO)open( PageType.Column ).getUserChoices();
        // Removing Orders also drops the OrderID column, leaving only Name, so the next preview no
        // longer contains 106.
        assertEquals( 1, chosen.getColumns().size() );
        preview = show();
        assertTrue( preview, preview.contains( "Alfred Meyer" ) && !preview.contains( "106" ) );
    }

    @Test
    public void dataViewPage() throws Exception
    {
        // dataView() chooses the data view CustomerOrders and returns the column page that follows
        // it.
        PageComponent columns = dataView();
        assertEquals( "CustomerOrders", ( (DataViewVO)sent( PageType.DataView ) ).getName() );
        assertTrue( index( find( columns, FieldList.class, c -> true ), "Amount" ) >= 0 );
        assertTrue( wizard.isDataViewMode() );
    }

    @Test
    public void columnPageAndPreview() throws Exception
    {
        PageComponent page = dataView();
        FieldList fields = find( page, FieldList.class, c -> true );
        doubleClick( fields, "Customer" );
        doubleClick( fields, "Amount" );
        // Drops Amount on the drop target named ColumnPage.sortComp, making it the first sort
        // field.
        drop( page, "ColumnPage.sortComp", "Amount" );
        RulerPanel ruler = find( page, RulerPanel.class, c -> true );
        // With columns chosen, the ruler above them is visible and laid out with a non-zero width.
        assertTrue( ruler.isVisible() && ruler.getWidth() > 0 );
        String preview = show();
        ColumnVO columns = (ColumnVO)sent( PageType.Column );
        assertEquals( 2, columns.getColumns().size() );
        // The sort field is stored as a wrapper whose getField holds the FieldVO.
        assertEquals( "Amount", columns.getSortFields().get( 0 ).getField().getName() );
        assertTrue( preview, preview.contains( "Alfred Meyer" ) && preview.contains( "Dana Scott" ) );
        assertFalse( preview, preview.contains( "Green Tea" ) );
    }

    @Test
    public void filterPage() throws Exception
    {
        // Customer is added as a column before the filter is set.
        doubleClick( find( dataView(), FieldList.class, c -> true ), "Customer" );
        PageComponent page = open( PageType.Filter );
        // Double-clicking City adds a filter row for it, and the first text field of the page
        // takes the compared value.
        doubleClick( find( page, FieldList.class, c -> true ), "City" );
        edt( () -> find( page, JTextField.class, c -> true ).setText( "Berlin" ) );
        String preview = show();
        assertTrue( ( (FilterVO)sent( PageType.Filter ) ).toFormulaString().contains( "Berlin" ) );
        // Only rows whose city is Berlin remain, so Emil Novak is shown and Dana Scott is not.
        assertTrue( preview, preview.contains( "Emil Novak" ) && !preview.contains( "Dana Scott" ) );

        // A filter page built by createWithHiddenFields keeps the drag-drop component around its
        // FieldList hidden.
        edt( () -> assertFalse( find( FilterPage.createWithHiddenFields( wizard ), DragDropComponent.class,
                                      c -> c.getViewComponent() instanceof FieldList ).isVisible() ) );
    }

    @Test
    public void groupPage() throws Exception
    {
        doubleClick( find( dataView(), FieldList.class, c -> true ), "Customer" );
        PageComponent page = open( PageType.Groups );
        // Double-clicking OrderDate adds it as the first group row.
        doubleClick( find( page, FieldList.class, c -> true ), "OrderDate" );
        press( find( page, PageTable.class, c -> true ), 1 ); // the time period's menu
        // The popup menu may sit in a window of its own, so every open window is searched, and
        // find yields null in windows without the Month item.
        edt( () -> {
            for( Window window : Window.getWindows() )
            {
                JMenuItem month = find( window, JMenuItem.class, c -> c.getClientProperty( "KEY_VALUE" ) == GroupVO.TimePeriod.Month );
                if( month != null )
                {
                    month.doClick();
                }
            }
        } );
        // Opening the summary page sends the group choices.
        PageComponent summary = open( PageType.Summary );
        GroupVO group = (GroupVO)( (VOList<?>)sent( PageType.Groups ) ).getVOList().get( 0 );
        assertEquals( "OrderDate", group.getField().getName() );
        assertEquals( GroupVO.TimePeriod.Month, group.getGroupingByTimePeriod() );
        assertTrue( index( find( summary, FieldList.class, c -> true ), "Quantity" ) >= 0 );
        String preview = show();
        // The group header must read the month, 2023-02, and no date such as 2023-02-20 may
        // appear.
        assertTrue( preview, preview.contains( "OrderDate: 2023-02\n" ) && !preview.contains( "2023-02-20" ) );
    }

    @Test
    public void summaryPage() throws Exception
    {
        dataView();
        PageComponent page = open( PageType.Summary );
        doubleClick( find( page, FieldList.class, c -> true ), "Amount" );
        // The dialog handler is started before the press, since the modal SumDialog holds the
        // press until it is answered.
        Thread dialog = onDialog( SumDialog.class, d -> {
            find( d, JComboBox.class, c -> "SumDialog.cmbSumFunctions".equals( c.getName() ) ).setSelectedItem( SumVO.Operation.Average );
            find( d, JButton.class, c -> "SumDialog.bOk".equals( c.getName() ) ).doClick();
        } );
        press( find( page, PageTable.class, c -> true ), 1 );
        dialog.join();
        // Moving on to the chart page sends the summary choices.
        open( PageType.Chart );
        SumVO sum = (SumVO)( (VOList<?>)sent( PageType.Summary ) ).getVOList().get( 0 );
        assertEquals( "Amount", sum.getFirstField().getName() );
        // The sum's name is built from the operation and the field qualified by the data view, as
        // in "Average of CustomerOrders.Amount".
        assertEquals( "Average of CustomerOrders.Amount", sum.getName() );

        open( PageType.Summary );
        PageTable table = find( page, PageTable.class, c -> true );
        // Shifts the frame left by the cell's screen x plus 20; for a cell at screen x 300 the
        // frame moves 320 pixels, putting the cell at x -20.
        edt( () -> {
            Point cell = table.getCellRect( 0, 1, true ).getLocation();
            SwingUtilities.convertPointToScreen( cell, table );
            frame.setLocation( frame.getX() - cell.x - 20, frame.getY() ); // the cell 20 pixels beyond the left screen edge
        } );
        int[] left = new int[1];
        String[] chosen = new String[1];
        dialog = onDialog( SumDialog.class, d -> {
            left[0] = d.getX();
            find( d, JComboBox.class, c -> "SumDialog.cmbSumFunctions".equals( c.getName() ) ).setSelectedItem( SumVO.Operation.WeightedAverage );
            JComboBox second = find( d, JComboBox.class, c -> "SumDialog.cmbFields2".equals( c.getName() ) );
            second.setSelectedIndex( second.getItemCount() - 1 ); // not the first entry
            chosen[0] = ( (FieldVO)second.getSelectedItem() ).getName();
            find( d, JButton.class, c -> "SumDialog.bOk".equals( c.getName() ) ).doClick();
        } );
        press( table, 1 );
        dialog.join();
        // The SumDialog opened from that cell must be placed at screen x 0, not off the left edge.
        assertEquals( 0, left[0] );
        // Confirming the dialog again without changes must keep the second field chosen before.
        dialog = onDialog( SumDialog.class, d -> find( d, JButton.class, c -> "SumDialog.bOk".equals( c.getName() ) ).doClick() );
        press( table, 1 ); // edited again, unchanged
        dialog.join();
        open( PageType.Chart );
        // The second field sent for the weighted average must be the last entry picked in the
        // dialog.
        assertEquals( chosen[0], ( (SumVO)( (VOList<?>)sent( PageType.Summary ) ).getVOList().get( 0 ) ).getSecondField().getName() );
    }

    @Test
    public void chartPage() throws Exception
    {
        dataView();
        PageComponent page = open( PageType.Chart );
        // Sets the chart type to a 2D pie through the type panel; the false argument is passed
        // through unchanged.
        edt( () -> find( page, ChartTypePanel.class, c -> true ).setChartType( ChartVO.ChartType.Pie_2D, false ) );
        open( PageType.Crosstab );
        assertEquals( ChartVO.ChartType.Pie_2D, ( (ChartVO)sent( PageType.Chart ) ).getChartType() );
        // Leaving the chart page must remove its AWT listener, and showing it again must add
        // exactly one, as the next check expects.
        assertEquals( 0, toolkitListeners( ChartPage.class ) ); // the page left the screen

        open( PageType.Chart );
        assertEquals( 1, toolkitListeners( ChartPage.class ) );
        ChartVO saved = new ChartVO();
        saved.setDatasetState( ChartVO.DatasetState.State_For_Each_Record );
        edt( () -> page.setUserChoices( saved ) ); // as loading saved choices does
        open( PageType.Crosstab );
        // The dataset state loaded through setUserChoices must survive into the choices sent when
        // leaving the page.
        assertEquals( ChartVO.DatasetState.State_For_Each_Record, ( (ChartVO)sent( PageType.Chart ) ).getDatasetState() );
    }

    @Test
    public void crosstabPage() throws Exception
    {
        dataView();
        PageComponent page = open( PageType.Crosstab );
        // The names compRows, compColumns and compData pick the crosstab's drop targets for rows,
        // columns and data.
        drop( page, "compRows", "City" );
        drop( page, "compColumns", "Category" );
        drop( page, "compData", "Amount" );
        // Moving on to the mailing label page sends the crosstab choices.
        open( PageType.MailingLabel );
        CrosstabVO crosstab = (CrosstabVO)sent( PageType.Crosstab );
        assertEquals( "City", crosstab.getRows().get( 0 ).getField().getName() );
        assertEquals( "Category", crosstab.getColumns().get( 0 ).getField().getName() );
        // A field dropped on the data target becomes a sum whose first field is Amount.
        assertEquals( "Amount", crosstab.getSums().get( 0 ).getFirstField().getName() );
    }

    @Test
    public void mailingLabelPage() throws Exception
    {
        dataView();
        PageComponent page = open( PageType.MailingLabel );
        JList labels = find( page, JList.class, c -> true );
        // Selecting index 1 picks a predefined label, whose name must be what the page sends on
        // leaving.
        edt( () -> labels.setSelectedIndex( 1 ) );
        open( PageType.Document );
        assertEquals( ( (MailingLabelVO)labels.getModel().getElementAt( 1 ) ).getName(),
                      ( (MailingLabelVO)sent( PageType.MailingLabel ) ).getName() );

        open( PageType.MailingLabel );
        // The field named fieldTop holds the top margin of the custom label.
        JFormattedTextField top = find( page, JFormattedTextField.class, c -> "fieldTop".equals( c.getName() ) );
        edt( () -> {
            labels.setSelectedIndex( 0 ); // custom
            find( page, JComboBox.class, c -> true ).setSelectedItem( 2 ); // mm
            top.selectAll();
            top.replaceSelection( "-12" ); // as typing does
            try
            {
                top.commitEdit(); // as leaving the field does
            }
            catch( ParseException e )
            {
                throw new AssertionError( e );
            }
        } );
        open( PageType.Document );
        // The sent top margin, after -12 was entered with the unit set to mm, must be 680.
        assertEquals( 680, ( (MailingLabelVO)sent( PageType.MailingLabel ) ).getMargins().top );
    }

    @Test
    public void documentPage() throws Exception
    {
        dataView();
        PageComponent page = open( PageType.Document );
        edt( () -> find( page, JTextField.class, c -> true ).setText( "Orders by customer" ) );
        String preview = show();
        // The title typed into the document page's first text field is both sent and shown in the
        // preview.
        assertEquals( "Orders by customer", ( (DocumentVO)sent( PageType.Document ) ).getReportTitle( null ) );
        assertTrue( preview.contains( "Orders by customer" ) );
    }

    @Test
    public void serverMessage() throws Exception
    {
        Object[] shown = new Object[2];
        // The adapter records the text and type of a message shown with an exception; the overload
        // with a details string records nothing.
        wizard.getConfig().setMessageAdapter( new MessageAdapter()
        {
            @Override
            public void showMessage( Component parent, String title, String msg, Throwable exc, int type )
            {
                shown[0] = msg;
                shown[1] = type;
            }

            @Override
            public void showMessage( Component parent, String title, String msg, String details, int type )
            {
            }
        } );
        boolean[] answered = new boolean[1];
        // A RemoveSettings request for the settings id 2999, sent through the wizard's own request
        // queue.
        Request remove = new Request( AHCommand.RemoveSettings, new Page( PageType.Report, new NumberVO( 2999 ), null ), new HashMap<>() );
        edt( () -> wizard.executeRequest( remove, e -> answered[0] = true, "RemoveSettings" ) );
        assertEquals( PageType.Datasource, chooseReport().getPageType() ); // the requests after it still run
        // The server's answer is shown as a message, so the success callback never runs.
        assertFalse( answered[0] );
        assertEquals( MessageAdapter.TYPE_INFO, shown[1] );
        // The info message shown must name the id 2999.
        assertTrue( String.valueOf( shown[0] ), String.valueOf( shown[0] ).contains( "2999" ) );
    }

    /** reaches the linking page through the datasource and puts the tables Customers and Orders on it */
    private PageComponent linking() throws Exception
    {
        JTable table = find( chooseReport(), JTable.class, c -> true );
        edt( () -> table.setRowSelectionInterval( 0, 0 ) );
        doubleClick( table, new Point( 5, 5 ) );
        JList tables = find( wizard.getCurrentPageComponent(), JList.class, c -> true );
        doubleClick( tables, "Customers" );
        doubleClick( tables, "Orders" );
        return wizard.getCurrentPageComponent();
    }

    /** presses the mouse on a cell of the first row of a table */
    private void press( PageTable table, int column ) throws Exception
    {
        edt( () -> {
            Rectangle cell = table.getCellRect( 0, column, true );
            table.dispatchEvent( new MouseEvent( table, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 2, cell.y + 2, 1, false ) );
        } );
    }

    /** drops a field of the page's field list on a drop target of the page */
    private void drop( PageComponent page, String target, String field ) throws Exception
    {
        // Performs what a drop does: takes the named field from the page's field list and adds it
        // to the table inside the drop target with the given component name.
        FieldList fields = find( page, FieldList.class, c -> true );
        DragDropComponent component = find( page, DragDropComponent.class, c -> target.equals( c.getName() ) );
        edt( () -> ( (PageTable)component.getViewComponent() ).addField( (FieldVO)fields.getModel().getElementAt( index( fields, field ) ) ) );
    }

    /**
     * Finds a field on the linking canvas by table alias and field name; a missing field ends in
     * the NoSuchElementException of get, and a missing alias ends in an AssertionError naming the
     * table.
     */
    private static FieldVO field( VLComponent canvas, String table, String field )
    {
        for( TSComponent ts : canvas.getTSComponents() )
        {
            TableSourceVO source = ts.getTableSourceVO();
            if( source.getAlias().equals( table ) )
            {
                return source.getFieldList().stream().filter( f -> f.getName().equals( field ) ).findFirst().get();
            }
        }
        throw new AssertionError( table );
    }

    /** @return the user choices of the last request sent for a page */
    private VO sent( PageType type )
    {
        // Scans backwards, so the most recent request for the page wins; requests without a
        // current page are skipped.
        for( int i = sent.size() - 1; i >= 0; i-- )
        {
            if( sent.get( i ).getCurrentPage() != null && sent.get( i ).getCurrentPage().getPageType() == type )
            {
                return sent.get( i ).getCurrentPage().getUserChoices();
            }
        }
        throw new AssertionError( "nothing sent for " + type );
    }
}
