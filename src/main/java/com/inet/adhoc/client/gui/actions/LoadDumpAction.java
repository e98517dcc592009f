/*
 * Swing action that lets the user pick a dump file and sends its contents to the server. It reads
 * the whole file into memory and wraps the bytes in a ReportInfoVO on a ReportInfo page. It sends
 * them as a LoadDump request, and the wizard's update-page listener handles the response. Files
 * over 1,048,576 bytes are refused, and the chosen file's directory is remembered for the next
 * chooser.
 */
package com.inet.adhoc.client.gui.actions;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.ReportInfoVO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.adhoc.client.AHWizard;
import com.inet.adhoc.client.gui.FileChooserSupport;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.Request;
import com.inet.viewer.JErrorDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

/**
 * Action that allows to select the dump xml file to load
 *
 */
public class LoadDumpAction extends AbstractAction {

    private Component    owner;

    private AHWizard     wizard;

    /**
     * @param owner
     */
    public LoadDumpAction( Component owner, AHWizard wizard ) {
        putValue( Action.SHORT_DESCRIPTION, Msg.getMsg( "Action.loadDump" ) );
        putValue( Action.SMALL_ICON, AHClientUtils.getImageIcon( "actions/upload_16.gif" ) );

        this.owner = owner;
        this.wizard = wizard;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        JFileChooser fileChooser = new JFileChooser( FileChooserSupport.getLastDirectory() );
        fileChooser.setMultiSelectionEnabled( false );
        // Directories are selectable too; opening a directory as a stream throws an IOException,
        // which the catch block below reports.
        fileChooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
        fileChooser.addChoosableFileFilter( FileChooserSupport.dumpFilter );
        int ret = fileChooser.showOpenDialog( owner );
        File file = fileChooser.getSelectedFile();
        // Cancelling, or approving with nothing selected, returns before the directory is
        // remembered.
        if( ret != JFileChooser.APPROVE_OPTION || file == null ) {
            return;
        }
        FileChooserSupport.rememberDirectory( file );
        try {
            // 1,048,576 bytes is 1024 × 1024, so a file of exactly that size is still accepted.
            if( file.length() > 1048576L ) { // 1024 kb
                JErrorDialog.showError(
                        wizard,
                        Msg.getMsg( "loadDump.error.title" ),
                        Msg.getMsg( "error.upload.tooLarge" ) );
                return;
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream( file );

            byte[] b = new byte[16384];
            int length = 0;
            // Copies the file in 16 KB chunks until read returns -1 at end of file.
            while( ( length = fis.read( b ) ) > 0 ) {
                buffer.write( b, 0, length );
            }
            fis.close();

            // The full file bytes travel in a ReportInfoVO labelled "dump"; the request carries no
            // extra properties.
            IRequest request = new Request( AHCommand.LoadDump, new Page( PageType.ReportInfo, null, new ReportInfoVO(
                    buffer.toByteArray(),
                    "dump" ) ), null );
            wizard.executeRequest( request, wizard.getUpdatePageListener(), AHCommand.LoadDump.name() );

        } catch( IOException e1 ) {
            // Failures while opening or reading the file are printed and then shown to the user
            // with the exception in the error dialog.
            e1.printStackTrace();
            JErrorDialog.showError( wizard, Msg.getMsg( "loadDump.error.title" ), e1 );
        }
    }

}
