/*
 * Each test presses a wizard button through press and answers the dialogs it opens on onDialog
 * threads started beforehand. It then checks the files written, the recorded requests, or the
 * texts that ok noted in shown. The sending hook holds requests for the page count while the test
 * holds pageCount, so showPreview can keep a report loading. Every test starts from the state that
 * the inherited setup gives; sessionWithoutCookieHandler restarts it.
 */
package com.inet.adhoc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.inet.adhoc.base.AHHelpProvider;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.ColumnVO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.client.gui.actions.DeleteSettingsAction;
import com.inet.adhoc.client.gui.actions.LoadDumpAction;
import com.inet.adhoc.client.gui.actions.SaveDumpAction;
import com.inet.adhoc.client.gui.actions.SaveReportAction;
import com.inet.adhoc.client.gui.actions.StoreSettingsAction;
import com.inet.adhoc.client.page.CsvImportDialog;
import com.inet.adhoc.client.page.FieldList;
import com.inet.adhoc.client.page.PageComponent;
import com.inet.adhoc.client.page.ReportPage;
import com.inet.adhoc.io.IRequest;
import com.inet.viewer.ReportView;
import com.inet.viewer.SwingStatusBar;
import com.inet.viewer.ViewerException;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the wizard's actions, the CSV import, the preview and the help against the server stand-in, answering their
 * dialogs as a user does.
 */
public class ActionsTest extends WizardTestSupport
{
    /**
     * A new empty folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** while taken, the viewer's request for the page count waits, so the report stays loading */
    private final Semaphore pageCount = new Semaphore( 1 );

    /** the texts of the option panes answered */
    private final List<String> shown = new ArrayList<>();

    @Override
    void sending( IRequest request )
    {
        // Acquiring and at once releasing waits only while a test holds the single permit;
        // otherwise it passes and leaves the permit in place for later requests.
        if( asksPageCount( request ) )
        {
            pageCount.acquireUninterruptibly();
            pageCount.release();
        }
    }

    @Test
    public void saveReport() throws Exception
    {
        doubleClick( find( dataView(), FieldList.class, c -> true ), "Customer" );
        File file = new File( folder.getRoot(), "report" );
        // The chooser thread selects a file without an extension, and the saved report gains the
        // extension .rpt.
        press( b -> b.getAction() instanceof SaveReportAction, onDialog( JFileChooser.class, c -> choose( c, file ) ) );
        try( ZipInputStream zip = new ZipInputStream( new FileInputStream( file + ".rpt" ) ) )
        {
            zip.getNextEntry();
            String xml = new String( zip.readAllBytes(), StandardCharsets.UTF_8 );
            // DOTALL lets .* span line breaks between the Column page element and the field name.
            assertTrue( xml, Pattern.compile( "<Page type=\"Column\">.*name=\"Customer\"", Pattern.DOTALL ).matcher( xml ).find() );
        }
    }

    @Test
    public void saveAndLoadDump() throws Exception
    {
        doubleClick( find( dataView(), FieldList.class, c -> true ), "Customer" );
        File file = new File( folder.getRoot(), "state" );
        press( b -> b.getAction() instanceof SaveDumpAction, onDialog( JFileChooser.class, c -> choose( c, file ) ) );
        // A new session starts the wizard again, so the current page has no choices.
        edt( () -> client.connect() ); // a new session
        await();
        assertNull( wizard.getCurrentPageComponent().getUserChoices() );
        press( b -> b.getAction() instanceof LoadDumpAction,
               onDialog( JFileChooser.class, c -> choose( c, new File( file + ".adhocsave" ) ) ) );
        ColumnVO columns = (ColumnVO)open( PageType.Column ).getUserChoices();
        assertEquals( "Customer", columns.getColumns().get( 0 ).getField().getName() );
    }

    @Test
    public void loadDumpTooLarge() throws Exception
    {
        File file = folder.newFile( "large.adhocsave" );
        // One byte more than 1024 * 1024, so the load must refuse the file.
        Files.write( file.toPath(), new byte[1024 * 1024 + 1] );
        press( b -> b.getAction() instanceof LoadDumpAction, onDialog( JFileChooser.class, c -> choose( c, file ) ), ok( null ) );
        assertEquals( List.of( Msg.getMsg( "error.upload.tooLarge" ) ), shown );
        // The refusal happens in the client: one error message is shown and no LoadDump request is
        // sent.
        assertFalse( sent.stream().anyMatch( r -> r.getCommand() == AHCommand.LoadDump ) );
    }

    @Test
    public void storeAndDeleteSettings() throws Exception
    {
        doubleClick( find( dataView(), FieldList.class, c -> true ), "Customer" );
        // The first pane takes the name Mine and the second reports success.
        press( b -> b.getAction() instanceof StoreSettingsAction, ok( "Mine" ), ok( null ) );
        ReportPage page = (ReportPage)open( PageType.Report );
        edt( () -> find( page, JList.class, c -> true ).setSelectedIndex( 0 ) ); // all reports
        // A stored setting appears as a thumbnail component named after it.
        JComponent stored = find( page, JComponent.class, c -> "Mine".equals( c.getName() ) );
        edt( () -> {
            // A press and a release together select the stored thumbnail.
            stored.dispatchEvent( new MouseEvent( stored, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false ) );
            stored.dispatchEvent( new MouseEvent( stored, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false ) );
        } );
        assertEquals( "Mine", page.getSelectedReportName() );
        press( b -> b.getAction() instanceof StoreSettingsAction, ok( null ), ok( null ) ); // the same name again
        press( b -> b.getAction() instanceof DeleteSettingsAction, ok( null ) );
        // Each text field's prefilled text is noted, so the list reads: the empty name field, the
        // success message, the name field prefilled with Mine, the notice that Mine exists, and
        // the delete confirmation.
        assertEquals( List.of( "", Msg.getMsg( "store.saveDlg.success" ), "Mine", "Settings named \"Mine\" are stored already.",
                               Msg.getMsg( "store.save.delete.confirm", "Mine" ) ), shown );
        assertNull( find( page, JComponent.class, c -> "Mine".equals( c.getName() ) ) );
        assertNull( page.getUserChoices() );
    }

    @Test
    public void csvImport() throws Exception
    {
        File file = folder.newFile( "fruit.csv" );
        // Two columns, one with text and one with decimal numbers.
        Files.writeString( file.toPath(), "Product,Price\nApple,1.50\nPear,2.25\n" );
        chooseReport();
        PageComponent page = open( PageType.DataView );
        List<String> columns = new ArrayList<>();
        Thread chooser = onDialog( JFileChooser.class, c -> choose( c, file ) );
        // The chooser thread answers first, then the import dialog, which records each row as its
        // rendered type label and column name before pressing OK.
        press( b -> Msg.getMsg( "csv.button" ).equals( b.getText() ), chooser, onDialog( CsvImportDialog.class, d -> {
            JTable table = find( d, JTable.class, c -> true );
            for( int i = 0; i < table.getRowCount(); i++ )
            {
                columns.add( ( (JLabel)table.prepareRenderer( table.getCellRenderer( i, 0 ), i, 0 ) ).getText() + " " + table.getValueAt( i, 1 ) );
            }
            find( d, AbstractButton.class, b -> Msg.getMsg( "OK" ).equals( b.getText() ) ).doClick();
        } ) );
        assertEquals( List.of( "String Product", "Number Price" ), columns );
        // The imported file becomes a data view named after the file, without its extension.
        assertTrue( index( find( page, JList.class, c -> "DataViewPage.dwList".equals( c.getName() ) ), "fruit" ) >= 0 );
        assertTrue( index( find( open( PageType.Column ), FieldList.class, c -> true ), "Price" ) >= 0 );
    }

    @Test
    public void showPreview() throws Exception
    {
        PageComponent page = dataView();
        // Holding the permit keeps the page count request waiting, so the preview stays loading.
        pageCount.acquire();
        press( b -> "ACTION_SHOW".equals( b.getActionCommand() ) );
        ReportView view = client.getViewer().getReportView( 0 );
        JLabel status = find( find( client.getViewer(), SwingStatusBar.class, c -> true ), JLabel.class, c -> true );
        // With no columns chosen, the status bar shows the noColumns message.
        assertEquals( Msg.getMsg( "noColumns" ), status.getText() );
        key( KeyEvent.VK_F5 ); // Show while it loads cancels
        // Polls for up to 50 times 100 ms, 5 seconds, until the cancelled report reports status
        // -1.
        for( int i = 0; i < 50 && view.getLoadingStatus() != -1; i++ )
        {
            Thread.sleep( 100 );
        }
        assertEquals( -1, view.getLoadingStatus() );
        // Releasing the permit lets the waiting page count request finish before the next preview.
        pageCount.release();
        doubleClick( find( page, FieldList.class, c -> true ), "Customer" );
        press( b -> "ACTION_SHOW".equals( b.getActionCommand() ) );
        assertTrue( preview().contains( "Alfred Meyer" ) );
        assertEquals( " ", status.getText() );
        assertThrows( ViewerException.class, () -> view.getReportData().getPageData( 2 ) ); // the server's error answer
    }

    @Test
    public void sessionWithoutCookieHandler() throws Exception
    {
        stop();
        // Clearing the default cookie handler runs the client without one.
        CookieHandler.setDefault( null ); // as when the client is not started by its main
        try
        {
            start();
            doubleClick( find( dataView(), FieldList.class, c -> true ), "Customer" );
            assertTrue( show().contains( "Alfred Meyer" ) );
        }
        finally
        {
            // Restores the cookie handler for the tests that follow, whether or not the test
            // failed.
            AHClient.startCookieHandler();
        }
    }

    @Test
    public void help() throws Exception
    {
        URL url = new URL( "http://localhost:" + port + "/" );
        AHHelpProvider[] provider = new AHHelpProvider[1];
        // A client built for the test server's URL supplies the help provider the client makes.
        edt( () -> provider[0] = new AHClient( url, null ).getWizard().getConfig().getHelpProvider() ); // as the client makes it
        Object[] helped = new Object[1];
        // The proxy records the argument of showHelp in place of showing help, and hands every
        // other method to the client's provider.
        wizard.getConfig().setHelpProvider( (AHHelpProvider)Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { AHHelpProvider.class },
            ( proxy, method, args ) -> method.getName().equals( "showHelp" ) ? helped[0] = args[0] : method.invoke( provider[0], args ) ) );
        key( KeyEvent.VK_F1 );
        // F1 on the report page asks for the report type topic under the server's documentation
        // path.
        assertEquals( url + "client/documentation/adhoc/en/reporttype.html", String.valueOf( helped[0] ) );
    }

    private static void choose( JFileChooser chooser, File file )
    {
        // Approving the selection closes the chooser as if the user had confirmed this file.
        chooser.setSelectedFile( file );
        chooser.approveSelection();
    }

    /** answers the next option pane with OK, typing the text into its field if not null; notes the text it showed */
    private Thread ok( String text )
    {
        return onDialog( JOptionPane.class, pane -> {
            // The field is read before it is set, so shown gets its prefilled text; without a
            // field, a JLabel message gives its text, and any other message gives its string form.
            JTextComponent field = find( pane, JTextComponent.class, c -> true );
            Object message = pane.getMessage();
            shown.add( field != null ? field.getText() : message instanceof JLabel label ? label.getText() : String.valueOf( message ) );
            if( text != null )
            {
                field.setText( text );
            }
            // Setting the value closes the pane as if OK were pressed.
            pane.setValue( JOptionPane.OK_OPTION );
        } );
    }

    /** presses a button of the wizard and waits until the dialogs it opens are answered and its requests are done */
    private void press( Predicate<AbstractButton> button, Thread... dialogs ) throws Exception
    {
        // The dialog threads are joined in the given order.
        edt( () -> find( wizard, AbstractButton.class, button ).doClick() );
        for( Thread dialog : dialogs )
        {
            dialog.join();
        }
        await();
    }

    private void key( int code ) throws Exception
    {
        // processKeyBindings dispatches the key through the wizard's key bindings without a
        // focused window; await then waits for the requests it caused.
        edt( () -> SwingUtilities.processKeyBindings( new KeyEvent( wizard, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED ) ) );
        await();
    }
}
