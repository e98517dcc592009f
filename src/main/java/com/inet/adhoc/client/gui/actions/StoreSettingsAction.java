/*
 * Stores the wizard's current settings in the report store under a name the user enters. It also
 * tracks layout changes so the name input can be prefilled. actionPerformed refreshes the current
 * page and then opens a dialog seeded with lastReportName. On OK it sends a StoreSettings request
 * with that name and overwrite set to false. A valid response queues a reload of the report page
 * and shows a success message. If the report page is showing, it is reloaded at once.
 * propertyChange maintains lastReportName and lastLayout, which showStoreDialog reads on its next
 * run.
 */
package com.inet.adhoc.client.gui.actions;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.adhoc.client.AHWizard;
import com.inet.adhoc.client.page.ReportPage;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Action that stores the selected settings from the report wizard into the report store. Setup content in
 * {@link #actionPerformed(ActionEvent)}
 *
 */
public class StoreSettingsAction extends AbstractAction implements PropertyChangeListener {

    /**
     * Loaded for each instance and set as the small icon in the constructor.
     */
    private Icon           icon = AHClientUtils.getImageIcon( "save.png" );

    /**
     * Owner of the dialogs, sender of the request and source of the current page.
     */
    private final AHWizard wizard;

    /**
     * The last report name of the selected report
     */
    private String         lastReportName;

    /**
     * The layout that was active before the stored layout was selected
     */
    private int            lastLayout;

    /**
     * Create an enabled action with an icon.
     * 
     * @param wizard the report wizard
     */
    public StoreSettingsAction( AHWizard wizard ) {
        // The action is enabled by default as an AbstractAction.
        this.wizard = wizard;
        this.putValue( SMALL_ICON, icon );
        this.putValue( SHORT_DESCRIPTION, Msg.getMsg( "store.save.btnSaveTooltip" ) );
    }

    /**
     * Invoked when an action occurs.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        // Skipped when no page component is active, since getPageType would otherwise be called on
        // null.
        if( wizard.getCurrentPageComponent() != null ) {
            wizard.actionGetPage( wizard.getCurrentPageComponent().getPageType() );
        }
        showStoreDialog();
    }

    private void showStoreDialog() {
        // show dialog to input name
        final String title = Msg.getMsg( "store.saveDlg.title" );

        JLabel lblMsg = new JLabel( Msg.getMsg( "store.saveDlg.request" ) );

        JTextField txtInput = new JTextField();

        // initialize the input
        if( lastReportName != null ) {
            txtInput.setText( lastReportName );
        }

        // Two rows with 5-pixel gaps: the prompt above the text field.
        JPanel panel = new JPanel( new GridLayout( 2, 1, 5, 5 ) );
        panel.add( lblMsg );
        panel.add( txtInput );

        // Null icon, options and initial value give the standard OK/Cancel buttons. Closing the
        // window returns a value other than OK_OPTION, so nothing is stored.
        if( JOptionPane.showOptionDialog(
                SwingUtilities.getWindowAncestor( wizard ),
                panel,
                title,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                null,
                null ) == JOptionPane.OK_OPTION ) {

            // store
            IRequest ahc = new Request( AHCommand.StoreSettings, null, new HashMap<String, XMLSerializable>() );

            // The name is sent exactly as typed, including an empty string; nothing here trims or
            // checks it.
            ahc.getProperties().put( "KEY_STORE_NAME", new XMLSerializableString( txtInput.getText() ) );
            // Every store from this dialog asks the server not to overwrite an existing entry.
            ahc.getProperties().put( "KEY_STORE_OVERWRITE", new XMLSerializableBoolean( false ) );

            // execute
            ActionListener listener = new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    IResponse response = (IResponse)e.getSource();

                    // An invalid response produces no reload and no message.
                    if( response.isValidResponse() ) {
                        wizard.enqueueReportPageReload(); // the report page now has to load its model the next time it is activated

                        JOptionPane.showMessageDialog(
                                SwingUtilities.getWindowAncestor( wizard ),
                                Msg.getMsg( "store.saveDlg.success" ),
                                title,
                                JOptionPane.INFORMATION_MESSAGE );

                        // On other pages the queued reload takes effect when the report page is
                        // next activated.
                        if( wizard.getCurrentPageComponent().getPageType() == PageType.Report ) {
                            // we are on report page
                            wizard.reloadPage( null, true );
                        }
                    }
                }
            };
            wizard.executeRequest( ahc, listener, AHCommand.StoreSettings.name() );
        }
    }

    /**
     * Listen to layout changes
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        // Reacts only to layout-change events; all other properties are ignored.
        if( "PROP_LAYOUT_CHANGE".equals( evt.getPropertyName() ) ) { //$NON-NLS-1$

            // The old value is unboxed, so the event must carry a non-null Integer old value.
            int oldLayout = (Integer)evt.getOldValue();

            Integer newLayout = (Integer)evt.getNewValue();
            AHConstants.LayoutType layoutType = AHConstants.LayoutType.getType( newLayout );

            // Switching from layout 1 to STORED saves the selected report name and sets lastLayout
            // to 1.
            if( layoutType == AHConstants.LayoutType.STORED ) {
                // remember the name of the selected stored report
                ReportPage reportPage = (ReportPage)wizard.getPageComponent( PageType.Report, false );
                // With no report page component, the previously remembered name stays.
                if( reportPage != null ) {
                    lastReportName = reportPage.getSelectedReportName();
                }

                lastLayout = oldLayout;
            } else {
                // For a non-stored target, an event whose old layout equals lastLayout keeps the
                // name. If lastLayout is 1, an event from 1 to 2 keeps it, while an event from 2
                // to 3 clears it. Before any STORED selection, lastLayout is 0.
                if( lastLayout != oldLayout ) {
                    lastReportName = null;
                }
            }
        }
    }

}
