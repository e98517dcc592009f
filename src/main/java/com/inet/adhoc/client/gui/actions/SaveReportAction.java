/*
 * Saves the report engine currently generated by the wizard to a file the user chooses.
 * actionPerformed refreshes the current page, then sends a CreateEngine request with an empty
 * property map. The anonymous listener takes the engine bytes from the response property
 * KEY_ENGINE_DATA and shows a save dialog. On approval it writes the bytes, appending ".rpt" when
 * the chosen name has no extension, and reports I/O errors through wizard.showException.
 */
package com.inet.adhoc.client.gui.actions;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableByteArray;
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
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

/**
 * Action that stores the current generated report into an file
 *
 */
public class SaveReportAction extends AbstractAction {

    /**
     * Parent component for the save dialog.
     */
    private final Component owner;

    private final AHWizard  wizard;

    /**
     * @param wizard
     */
    public SaveReportAction( Component owner, AHWizard wizard ) {
        putValue( Action.SHORT_DESCRIPTION, Msg.getMsg( "Action.saveReport" ) );
        putValue( Action.SMALL_ICON, AHClientUtils.getImageIcon( "actions/download_rpt_16.gif" ) );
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
        // The request has no page and starts with an empty, modifiable property map.
        IRequest ahc = new Request( AHCommand.CreateEngine, null, new HashMap<String, XMLSerializable>() );
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                IResponse response = (IResponse)e.getSource();
                // The cast requires the response to hold the engine as an
                // XMLSerializableByteArray. When the key is absent, nothing is shown or written.
                XMLSerializableByteArray engineByteArray = (XMLSerializableByteArray)response.getProperties().get(
                        "KEY_ENGINE_DATA" );
                if( engineByteArray != null ) {
                    JFileChooser fileChooser = new JFileChooser( FileChooserSupport.getLastDirectory() );
                    fileChooser.setMultiSelectionEnabled( false );
                    fileChooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
                    fileChooser.setAcceptAllFileFilterUsed( true );
                    fileChooser.addChoosableFileFilter( FileChooserSupport.reportFilter );
                    int ret = fileChooser.showSaveDialog( owner );
                    File file = fileChooser.getSelectedFile();
                    // Writes only when the dialog was approved and a file was actually selected.
                    if( ret == JFileChooser.APPROVE_OPTION && file != null ) {

                        // Remembered before writing, so the directory is kept even if the write
                        // fails.
                        FileChooserSupport.rememberDirectory( file );

                        // Any dot counts as an extension: "sales" becomes "sales.rpt", while
                        // "sales.txt" and "a.b" are kept as typed.
                        if( !file.getName().contains( "." ) ) {
                            file = new File( file.getParentFile(), file.getName() + ".rpt" );
                        }

                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream( file );
                            out.write( engineByteArray.getValue() );
                            out.close();
                        } catch( IOException e1 ) {
                            wizard.showException( e1 );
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
        };
        // The command name is passed along with the request; the listener runs when the response
        // arrives.
        wizard.executeRequest( ahc, listener, AHCommand.CreateEngine.name() );
    }
}
