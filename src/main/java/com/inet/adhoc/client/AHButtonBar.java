/*
 * Lays out a right-aligned Swing panel of wizard buttons and passes clicks on the buttons it adds
 * to one outside listener. The constructor flag picks the layout. With the viewer visible, only a
 * compact show button is added, which F5 can also trigger. Otherwise back, next, finish and cancel
 * are added at one shared size, and the first three start disabled. Callers find buttons by action
 * command and can switch the show button's icon between refresh and stop.
 */
package com.inet.adhoc.client;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.viewer.ViewerUtils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class AHButtonBar extends JPanel implements ActionListener {
    /**
     * Both icons are kept as fields so setShowButtonIcon can swap between them; the show button
     * starts with the refresh icon.
     */
    private Icon refreshIcon = AHClientUtils.getImageIcon("toolbar/refresh.png");
    private Icon stopIcon = AHClientUtils.getImageIcon("toolbar/stop.png");
    private JButton previousButton = new JButton(AHClientUtils.getImageIcon("toolbar/previous.png"));
    private JButton nextButton = new JButton(AHClientUtils.getImageIcon("toolbar/next.png"));
    private JButton showButton = new JButton(refreshIcon);
    private JButton finishButton = new JButton(Msg.getMsg("Finish"));
    private JButton cancelButton = new JButton(Msg.getMsg("Cancel"));

    private ActionListener actionListener;
    private boolean viewerVisible;

    public AHButtonBar( boolean visible) {
        super(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        // This must be assigned before setupButtons runs, because setupButtons branches on it.
        viewerVisible = visible;
        setupButtons();
    }

    protected void setupButtons() {
        previousButton.setActionCommand("ACTION_BACK");
        nextButton.setActionCommand("ACTION_NEXT");
        showButton.setActionCommand("ACTION_SHOW");
        finishButton.setActionCommand("ACTION_FINISH");
        finishButton.setName("ACTION_FINISH");
        cancelButton.setActionCommand("ACTION_CANCEL");

        if (viewerVisible) {
            addShowButton();
        } else {
            addButton(previousButton);
            addButton(nextButton);
            addButton(finishButton);
            addButton(cancelButton);
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
            finishButton.setEnabled(false);
            // The widest and tallest preferred sizes among the four buttons are applied to all of
            // them, so buttons of 80x25 and 95x23 both become 95x25.
            int maxWidth = 0;
            int maxHeight = 0;
            for (int i = 0; i < getComponentCount(); i++) {
                Dimension pref = getComponent(i).getPreferredSize();
                maxWidth = Math.max(maxWidth, pref.width);
                maxHeight = Math.max(maxHeight, pref.height);
            }
            for (int i = 0; i < getComponentCount(); i++) {
                getComponent(i).setPreferredSize(new Dimension(maxWidth, maxHeight));
            }
        }
    }

    private void addShowButton() {
        showButton.addActionListener( this );
        showButton.setFocusable( false );
        showButton.setMargin( new Insets( 2, 2, 2, 2 ) );
        KeyStroke showKey = KeyStroke.getKeyStroke( KeyEvent.VK_F5, 0 );
        showButton.setToolTipText(Msg.getMsg("Show") + " (" + ViewerUtils.keyStrokeToString(showKey) + ")");
        // WHEN_IN_FOCUSED_WINDOW lets F5 fire from anywhere in the window, even though the button
        // itself cannot take focus.
        showButton.getInputMap(WHEN_IN_FOCUSED_WINDOW).put( showKey, "show" );
        showButton.getActionMap().put("show", new AbstractAction(){
            public void actionPerformed( ActionEvent e ) {
                // A synthetic event with the show button as source and its ACTION_SHOW command
                // makes the key press look like a click to the listener.
                AHButtonBar.this.actionPerformed(new ActionEvent(showButton, 0, showButton.getActionCommand()));
            }
        });
    }

    /**
     * Adds a button to the button bar and use this Panel as its action listener.
     * @param button The button which will be added to this panel.
     */
    private void addButton(JButton button) {
        button.addActionListener(this);
        add(button);
    }

    /**
     * The show button is returned even when it was never added to the panel; an unknown or null
     * command yields null.
     */
    public JButton getButton(String actionCommand) {
        if (previousButton.getActionCommand().equals(actionCommand)) {
            return previousButton;
        } else if (nextButton.getActionCommand().equals(actionCommand)) {
            return nextButton;
        } else if (showButton.getActionCommand().equals(actionCommand)) {
            return showButton;
        } else if (finishButton.getActionCommand().equals(actionCommand)) {
            return finishButton;
        } else if (cancelButton.getActionCommand().equals(actionCommand)) {
            return cancelButton;
        } else {
            return null;
        }
    }

    /**
     * Events are dropped until setActionListener supplies a listener, and each later call replaces
     * the previous one.
     */
    public void actionPerformed(ActionEvent e) {
        if (this.actionListener != null) {
            this.actionListener.actionPerformed(e);
        }
    }

    public void setActionListener(ActionListener al) {
        this.actionListener = al;
    }

    /**
     * Passing true shows the stop icon, and false restores the refresh icon.
     */
    public void setShowButtonIcon(boolean stop) {
        showButton.setIcon(stop ? stopIcon : refreshIcon);
    }
}
