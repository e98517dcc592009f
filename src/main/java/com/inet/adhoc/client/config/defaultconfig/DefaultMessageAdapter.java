/*
 * Shows user messages as Swing dialogs. A plain message box is used when there is no exception or
 * details text, and a JErrorDialog otherwise, which gets a title only when the caller supplies
 * one.
 */
package com.inet.adhoc.client.config.defaultconfig;

import com.inet.adhoc.client.config.MessageAdapter;
import com.inet.viewer.JErrorDialog;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Default implementation of the {@link MessageAdapter}.
 *
 */
public class DefaultMessageAdapter implements MessageAdapter {

    /**
     * {@inheritDoc}
     */
    @Override
    public void showMessage(Component parent, String title, String msg, Throwable exc, int type) {
        // A null message becomes an empty label, so the option pane still gets a component to
        // show.
        if (exc == null) {
            JOptionPane.showMessageDialog(parent, new JLabel(msg != null ? msg : ""), title, type);
        } else if (title != null) {
            // only display title when it was passed.
            JErrorDialog.showError(parent, title, exc);
        } else {
            JErrorDialog.showError(parent, exc);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showMessage(Component parent, String title, String msg, String details, int type) {
        // Unlike the exception overload, this one ignores type and always uses the error dialog,
        // even for a plain message.
        if (title != null) {
            // only display title when it was passed.
            JErrorDialog.showError(parent, title, msg, details);
        } else {
            JErrorDialog.showError(parent, msg, details);
        }
    }
}
