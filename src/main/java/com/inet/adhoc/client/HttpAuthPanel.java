/*
 * Collects a user name and password in a modal dialog for HTTP authentication. showDialog builds a
 * fresh JDialog around this panel each time, wires Enter in either field and the OK button to
 * store a PasswordAuthentication, and blocks until the dialog is disposed; Cancel or closing the
 * window leaves the credentials null. install registers a default Authenticator that creates one
 * panel on the first request, reuses it for later requests and returns whatever getCredentials
 * holds after the dialog closes. The same panel and fields live on between requests, so earlier
 * input stays in the fields.
 */
package com.inet.adhoc.client;

import com.inet.adhoc.base.i18n.Msg;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This is a UI for that {@link java.net.Authenticator} is required. It is
 * designed to be used in a modal JDialog.
 *
 */
public class HttpAuthPanel extends JPanel {
    private JLabel usernameLabel = new JLabel(Msg.getMsg("HttpAuth.username"));
    private JTextField usernameField = new JTextField();
    private JLabel passwordLabel = new JLabel(Msg.getMsg("HttpAuth.password"));
    private JPasswordField passwordField = new JPasswordField();
    private JButton okButton = new JButton(Msg.getMsg("OK"));
    private JButton cancelButton = new JButton(Msg.getMsg("Cancel"));

    /**
     * Holds the last result: set from the fields on OK or Enter and reset to null at the start of
     * each showDialog, so a cancelled or closed dialog yields null.
     */
    private PasswordAuthentication credentials;
    /**
     * Prompt text from the requesting site; null until showDialog is first called.
     */
    private String prompt;
    /**
     * Used to find the owner window of the dialog and, in install, the window whose closing
     * removes the default Authenticator.
     */
    private final Component parent;

    private JLabel subtitleLabel;

    /**
     * Creates a new instance of this UI.
     * 
     * @param parent the parent component for positioning
     */
    public HttpAuthPanel(Component parent) {
        super(new BorderLayout(5, 5));
        this.parent = parent;
        buildLayout();
        // Seeds credentials from the still-empty fields, so getCredentials returns an empty user
        // name and password before any dialog has been shown.
        captureCredentials();
    }

    /**
     * Shows a modal dialog asking for the user credentials.
     * 
     * @param prompt the prompt to show with the credentials
     */
    public void showDialog(String prompt) {
        this.prompt = prompt;
        subtitleLabel.setText(Msg.getMsg("HttpAuth.subtitle", this.prompt));
        // Cleared before showing so that only an OK or Enter during this dialog produces
        // credentials.
        credentials = null;

        Window w = SwingUtilities.getWindowAncestor(parent);
        final JDialog dlg;
        // The dialog is owned by the parent's window when that is a Frame or a Dialog; without
        // such an ancestor an ownerless dialog is created.
        if (w instanceof Frame) {
        dlg = new JDialog((Frame)w);
        } else if (w instanceof Dialog) {
            dlg = new JDialog((Dialog)w);
        } else {
            dlg = new JDialog();
        }
        dlg.setModal(true);
        dlg.setTitle(Msg.getMsg("HttpAuth.title"));
        dlg.setContentPane(this);
        dlg.pack();
        dlg.setResizable(false);
        // When the parent has no window ancestor, w is null and the dialog is centered on the
        // screen.
        dlg.setLocationRelativeTo(w);

        // Shared by Enter in either field and the OK button; it copies the current field contents
        // into credentials before closing.
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                credentials = new PasswordAuthentication(usernameField.getText(), passwordField.getPassword());
                dlg.dispose();
            }
        };

        usernameField.addActionListener(listener);
        passwordField.addActionListener(listener);
        okButton.addActionListener(listener);
        ActionListener cancelListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dlg.dispose();
            }
        };
        cancelButton.addActionListener(cancelListener);

        // Pre-fill the user name from the system property "login" if it is set
        if (System.getProperty("login") != null) {
            usernameField.setText(System.getProperty("login"));
            // Focus goes to the password when the name is pre-filled, otherwise to the name field;
            // the focus listeners then select any existing text.
            passwordField.requestFocus();
        } else {
            usernameField.requestFocus();
        }

        // Because the dialog is modal, this call blocks until a listener disposes it or the user
        // closes it; only then are the listeners removed, so the next showDialog starts with
        // exactly one listener per control instead of accumulating them.
        dlg.setVisible(true);
        usernameField.removeActionListener(listener);
        passwordField.removeActionListener(listener);
        okButton.removeActionListener(listener);
        cancelButton.removeActionListener(cancelListener);
    }

    /**
     * Captures the credentials from the UI.
     */
    private void captureCredentials() {
        credentials = new PasswordAuthentication(usernameField.getText(), passwordField.getPassword());
    }

    /**
     * Create the panel.
     */
    private void buildLayout() {
        JPanel north = new JPanel(new BorderLayout(10, 10));
        // prompt is still null while the constructor runs; showDialog replaces this text with the
        // real prompt.
        subtitleLabel = new JLabel(Msg.getMsg("HttpAuth.subtitle", prompt));
        north.add(subtitleLabel, BorderLayout.CENTER);
        north.add(new JLabel(AHClientUtils.getImageIcon("permission_32.png")), BorderLayout.EAST);
        north.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

        JPanel center = new JPanel(new GridBagLayout());
        center.add(usernameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 5), 0, 0));
        center.add(passwordLabel, new GridBagConstraints(0, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 5), 0, 0));
        center.add(usernameField, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 10), 0, 0));
        center.add(passwordField, new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 10), 0, 0));


        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        south.add(okButton);
        south.add(cancelButton);

        add(north, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);

        // Widens both fields to 300 pixels while keeping their natural height.
        usernameField.setPreferredSize(new Dimension(300, usernameField.getPreferredSize().height));
        passwordField.setPreferredSize(new Dimension(300, passwordField.getPreferredSize().height));

        // Selecting all text on focus lets a value left from an earlier request be overwritten
        // just by typing.
        usernameField.addFocusListener(new FocusAdapter() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void focusGained(FocusEvent e) {
                super.focusGained(e);
                usernameField.selectAll();
            }
        });
        passwordField.addFocusListener(new FocusAdapter() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void focusGained(FocusEvent e) {
                super.focusGained(e);
                passwordField.selectAll();
            }
        });

        setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
    }

    /**
     * The credentials captured by the UI after it has been successfully
     * closed.
     * 
     * @return the credentials
     */
    public PasswordAuthentication getCredentials() {
        return credentials;
    }

    /**
     * Activates automatic handling of authentication requests.
     * 
     * @param parent the parent component for positioning
     */
    public static void install(final Component parent) {
        // Replaces the JVM-wide default Authenticator, so requests that use the default are
        // answered through this dialog.
        Authenticator.setDefault(new Authenticator() {
            private HttpAuthPanel panel = null;

            /**
             * {@inheritDoc}
             */
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // The panel is built on the first request only; at that point a listener is
                // attached once to the parent's window so that closing it clears the default
                // Authenticator again.
                if (panel == null) {
                    Window w = SwingUtilities.getWindowAncestor(parent);
                    if (w != null) {
                        w.addWindowListener(new WindowAdapter() {
                            @Override
                            public void windowClosed(WindowEvent e) {
                                Authenticator.setDefault(null);
                            }
                        });
                    }
                    panel = new HttpAuthPanel(parent);
                }
                panel.showDialog(getRequestingPrompt());
                // Null when the user cancelled or closed the dialog, which tells the Authenticator
                // API that no credentials are available.
                return panel.getCredentials();
            }
        });
    }
}
