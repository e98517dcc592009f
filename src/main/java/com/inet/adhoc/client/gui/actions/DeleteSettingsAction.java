/*
 * Swing action that removes stored settings after the user confirms. It shows a confirm dialog
 * with the selected report name, shortened by abbreviate. If the user presses OK, it sends a
 * RemoveSettings request built from the current wizard page's type and user choices. The reply
 * comes back to a listener; a valid response disables this action and the given component, then
 * reloads the Report page.
 */
package com.inet.adhoc.client.gui.actions;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.adhoc.client.AHWizard;
import com.inet.adhoc.client.page.PageComponent;
import com.inet.adhoc.client.page.ReportPage;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Action that removes the settings from the report store. Setup content in {@link #actionPerformed(ActionEvent)}
 *
 */
public class DeleteSettingsAction extends AbstractAction {

    /**
     * Initialised before the constructor body runs, so the icon is already loaded when the
     * constructor stores it as SMALL_ICON.
     */
    private Icon                  icon = AHClientUtils.getImageIcon( "delete.png" );

    private final AHWizard        wizard;

    /**
     * Component to disable after the delete operation
     */
    private final JComponent component;

    /**
     * Create an enabled action with an icon.
     * 
     * @param wizard the report wizard
     * @param component disabled after the operation is finish
     */
    public DeleteSettingsAction( AHWizard wizard, JComponent component ) {
        this.wizard = wizard;
        this.component = component;
        this.putValue( SMALL_ICON, icon );
        this.putValue( SHORT_DESCRIPTION, Msg.getMsg( "store.save.btnDeleteTooltip" ) );
    }

    /**
     * Invoked when an action occurs.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        // show confirm message dialog
        String title = Msg.getMsg( "store.save.delete.title" );

        // Placeholder name shown when there is no current page or the current page is not a Report
        // page.
        String name = "---";
        PageComponent pageComponent = wizard.getCurrentPageComponent();
        if( pageComponent != null && pageComponent.getPageType() == PageType.Report ) {
            // The cast relies on a Report page type always being backed by a ReportPage component.
            ReportPage reportPage = (ReportPage)pageComponent;
            name = reportPage.getSelectedReportName();
        }

        String request = Msg.getMsg( "store.save.delete.confirm", abbreviate( name ) );
        if( JOptionPane.showOptionDialog(
                SwingUtilities.getWindowAncestor( wizard ),
                request,
                title,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                null,
                null ) != JOptionPane.OK_OPTION ) {
            // Any result other than OK, including closing the dialog, ends here without sending a
            // request.
            return;
        }
        // The current page is read again after the modal dialog closes, and its type and user
        // choices form the request page; no extra properties are sent.
        PageComponent current = wizard.getCurrentPageComponent();
        Page page = new Page( current.getPageType(), current.getUserChoices(), null );
        HashMap<String, XMLSerializable> properties = new HashMap<String, XMLSerializable>();
        final IRequest ahc = new Request( AHCommand.RemoveSettings, page, properties );

        // Receives the outcome of executeRequest, with the response passed as the event source.
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                IResponse response = (IResponse)e.getSource();
                if( response.isValidResponse() ) {
                    // This calls the enclosing action's own setEnabled, so the delete button
                    // cannot be used again until something re-enables it.
                    setEnabled( false );
                    component.setEnabled( false );
                    wizard.reloadPage( PageType.Report, true );
                }
            }
        };
        wizard.executeRequest( ahc, listener, AHCommand.RemoveSettings.name() );
    }

    /**
     * Names longer than 15 characters keep their first 12 plus "...", e.g. a 20-character name
     * becomes 15 characters; shorter names and null pass through unchanged.
     */
    private String abbreviate( String name ) {
        if( name != null && name.length() > 15 ) {
            return name.substring( 0, 12 ) + "..."; //$NON-NLS-1$
        }
        return name;
    }
}
