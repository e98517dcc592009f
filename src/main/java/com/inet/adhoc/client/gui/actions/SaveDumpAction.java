/*
 * Saves the report's zipped XML dump to a file the user chooses. actionPerformed first refreshes
 * the current wizard page, then sends a ReportInfo request for a CSVData page. The wizard calls
 * the anonymous listener with the response. The listener opens a save dialog only when the
 * response's user choices carry zipped XML bytes, and passes an approved selection to saveToFile.
 * saveToFile fixes the file extension, writes the bytes and reports failures through
 * wizard.showException.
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
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

/**
 * Action that saves the dump xml into a file
 *
 */
public class SaveDumpAction extends AbstractAction {

    /**
     * Parent component for the save dialog; it is not used for error reporting, which goes through
     * the wizard.
     */
    private final Component owner;

    private final AHWizard  wizard;

    /**
     * @param owner
     * @param wizard
     */
    public SaveDumpAction( Component owner, AHWizard wizard ) {
        putValue( Action.SHORT_DESCRIPTION, Msg.getMsg( "Action.saveDump" ) );
        putValue( Action.SMALL_ICON, AHClientUtils.getImageIcon( "actions/download_16.gif" ) );
        this.owner = owner;
        this.wizard = wizard;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        // Skipped when no page component is active, since getPageType would otherwise be called on
        // null.
        if( wizard.getCurrentPageComponent() != null ) {
            wizard.actionGetPage( wizard.getCurrentPageComponent().getPageType() );
        }
        // ReportInfo request for a CSVData page with no property map; its response reaches the
        // listener below.
        IRequest ahc = new Request( AHCommand.ReportInfo, new Page( PageType.CSVData, null, null ), null );
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // The wizard delivers the response as the event source.
                IResponse response = (IResponse)e.getSource();
                ReportInfoVO userChoices = (ReportInfoVO)response.getCurrentPage().getUserChoices();
                // A null user-choice object or null dump bytes means there is nothing to save, so
                // no dialog is shown.
                byte[] zippedXmlData = userChoices != null ? userChoices.getZippedXmlData() : null;
                if( zippedXmlData != null ) {
                    JFileChooser fileChooser = new JFileChooser( FileChooserSupport.getLastDirectory() );
                    fileChooser.setMultiSelectionEnabled( false );
                    fileChooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
                    fileChooser.setAcceptAllFileFilterUsed( true );
                    fileChooser.addChoosableFileFilter( FileChooserSupport.dumpFilter );
                    // The dialog returns a constant; cancelling or closing it skips the write.
                    int ret = fileChooser.showSaveDialog( owner );
                    if( ret == JFileChooser.APPROVE_OPTION ) {
                        saveToFile( zippedXmlData, fileChooser.getSelectedFile() );
                    }
                }
            }
        };
        // The command name is passed along with the request; the listener runs when the response
        // arrives.
        wizard.executeRequest( ahc, listener, AHCommand.ReportInfo.name() );
    }

    /**
     * Does nothing for a null file. The directory is remembered before writing, so it is kept even
     * when the write fails. A name without any dot gets ".adhocsave" appended, so "dump" becomes
     * "dump.adhocsave", while "dump.v2" stays unchanged because any dot counts.
     */
    void saveToFile( byte[] zippedXmlData, File file ) {
        if( file != null ) {
            FileChooserSupport.rememberDirectory( file );
            if( !file.getName().contains( "." ) ) {
                file = new File( file.getParentFile(), file.getName() + "." + "adhocsave" );
            }

            FileOutputStream out = null;
            try {
                out = new FileOutputStream( file );
                out.write( zippedXmlData );
                // The finally block closes the stream again to cover a failed write; closing a
                // FileOutputStream a second time has no effect.
                out.close();
            } catch( SecurityException ex ) {
                // A SecurityException from opening the stream is shown to the user the same way as
                // an IOException.
                wizard.showException( ex );
            } catch( IOException e1 ) {
                wizard.showException( e1 );
            } finally {
                if( out != null ) {
                    try {
                        out.close();
                    } catch( IOException e2 ) {
                        // ignore close exception
                    }
                }
            }
        }
    }
}
