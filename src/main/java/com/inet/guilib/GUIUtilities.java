package com.inet.guilib;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;

public class GUIUtilities {

    public static void disposeOnEscape(final JDialog dlg) {
        KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        String key = "escape_dialog";
        dlg.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(esc, key);
        dlg.getRootPane().getActionMap().put(key, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                dlg.dispose();
            }
        });
    }

    public static void hideOnEscape(final JPopupMenu popup) {
        KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        String key = "escape_popup";
        popup.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(esc, key);
        popup.getActionMap().put(key, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                popup.setVisible(false);
            }
        });
    }

    public static JPopupMenu createPopupMenu() {
        JPopupMenu popup = new JPopupMenu();
        hideOnEscape(popup);
        return popup;
    }

    /**
     * Register a component for the ToolTipManager for using the tooltip without any delay<br>
     * the tooltip is shown by the "postTip" action of the component's ActionMap when the mouse enters it.
     *
     * @param component where the instant tooltip is needed
     */
    public static void registerComponentForInstantTooltip(JComponent component) {

        InputMap map = component.getInputMap();
        component.getActionMap();
        boolean removeBackslash = false;

        KeyStroke[] inputkeys = map.keys();
        if (inputkeys == null || inputkeys.length == 0) {
            // put a temporary key binding into the empty input map while the component is registered
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, 0), "backSlash");
            removeBackslash = true;
        }

        ToolTipManager.sharedInstance().registerComponent(component);

        if (removeBackslash) {
            map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, 0));
        }
        component.addMouseListener(new InstantTooltipListener());
    }

    /**
     * Mouse listener that shows the tooltip immediately when the mouse enters the component
     */
    static class InstantTooltipListener extends MouseAdapter {

        /**
         * Triggers the "postTip" action of the component, if available
         *
         * @param e
         */
        @Override
        public void mouseEntered(MouseEvent e) {
            JComponent comp = (JComponent) e.getComponent();

            Action action = comp.getActionMap().get("postTip");

            if (action != null) {
                action.actionPerformed(new ActionEvent(comp, ActionEvent.ACTION_PERFORMED, "postTip"));
            }
        }
    }
}
