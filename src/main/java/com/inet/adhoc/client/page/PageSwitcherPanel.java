/*
 * Shows one page component at a time in the panel's center, with a combo box above it that lists
 * pages under bold group headers. The inner list model keeps pages in named groups and presents
 * them as one flat list in which each group name comes just before that group's entries. Picking
 * an entry or a group header in the combo goes through the model's setSelectedItem, which swaps
 * the shown component via showEntry and activates the entry unless its activate flag is cleared.
 * selectIndex clears that flag during its own selection so that only its activate argument
 * decides. The combo stays hidden until the list has more than two rows.
 */
package com.inet.adhoc.client.page;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;

/**
 * Switches between different page components.
 */
public class PageSwitcherPanel extends JPanel {
    /**
     * Shared by the combo box and this panel; flat indices count one header row per group followed
     * by that group's entries.
     */
    private PageListModel model = new PageListModel();
    private JComboBox selector = new JComboBox(model);
    /**
     * Entry whose component currently sits in CENTER; showEntry removes that component before
     * adding the next one.
     */
    private PageEntry currentEntry;

    /**
     * Ctor.
     */
    public PageSwitcherPanel() {
        super();
        setLayout(new BorderLayout());
        add(selector, BorderLayout.NORTH);
        selector.setVisible(false);
        selector.setRenderer(new PageCellRenderer());
    }

    /**
     * Add a new page.
     *
     * @param entry the page entry
     */
    public void addEntry(PageEntry entry) {
        // When the model was empty, the flat list after the add is [groupName, entry], so index 1
        // is the new entry; it is shown without being activated.
        boolean first = model.getSize() == 0;
        model.addElement(entry);
        if (first) {
            selectIndex(1, false);
        }
        // One group with one page gives 2 rows (header and entry), so the combo stays hidden; a
        // second page makes 3 or 4 rows and shows it. Nothing here hides it again.
        if (model.getSize() > 2) {
            selector.setVisible(true);
        }
    }

    /**
     * Select an index and activate it.
     *
     * @param index the model index
     * @param activate if <code>true</code>, the entry is activated. Activation changes the displayed
     *            entry.
     */
    public void selectIndex(int index, boolean activate) {
        // A String row is a group header, so selection moves on to the next row, normally that
        // group's first entry; an index past the end yields null and nothing is selected.
        Object obj = model.getElementAt(index);
        if (obj instanceof String) {
            selectIndex(index + 1, activate);
        } else if (obj instanceof PageEntry) {
            // With the flag cleared, setSelectedItem only shows the entry; the flag is set back
            // right after, and activation then depends only on the argument.
            model.activate = false;
            model.setSelectedItem(obj);
            model.activate = true;
            if (activate) {
                ((PageEntry)obj).activate();
            }
        }
    }

    /**
     * May be called off the event dispatch thread; in that case the same call is queued with
     * invokeLater and repeated on that thread, where the component swap is done.
     */
    private void showEntry(final PageEntry entry) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    showEntry(entry);
                }
            });
            return;
        }
        // An entry may have a null component; then nothing is removed or added and the center
        // stays empty.
        if (currentEntry != null && currentEntry.getComponent() != null) {
            remove(currentEntry.getComponent());
        }
        currentEntry = entry;
        if (currentEntry.getComponent() != null) {
            add(currentEntry.getComponent(), BorderLayout.CENTER);
        }
        // Revalidation is needed so the layout picks up the swapped center child.
        revalidate();
    }

    /**
     * Page entry.
     */
    public interface PageEntry {

        /**
         * @return the page label
         */
        String getLabel();

        /**
         * @return component
         */
        JComponent getComponent();

        /**
         * Activate this entry after selecting its label.
         */
        void activate();

        /**
         * @return logical group name
         */
        String getGroupKey();
    }

    /**
     * A page group: the entries in insertion order plus the name shown as their header row.
     */
    private static class PageGroup extends ArrayList<PageEntry> {

        private final String name;

        public PageGroup(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Flattens the groups into one list. Example: groups A (a1, a2) and B (b1) give 0=A, 1=a1,
     * 2=a2, 3=B, 4=b1, size 5. The selection is held as a group plus an index inside it, not as a
     * flat index.
     */
    private class PageListModel extends AbstractListModel implements Serializable, MutableComboBoxModel {

        private List<PageGroup> groups = new ArrayList<PageGroup>();
        private PageGroup selectedGroup;
        private int selectedIndex;
        /**
         * Whether setSelectedItem calls activate on the chosen entry; selectIndex clears it for
         * its own selection.
         */
        private boolean activate = true;

        @Override
        public void setSelectedItem(Object anItem) {
            // Entries are found with indexOf, so matching uses equals; every group is searched.
            if (anItem instanceof PageEntry) {
                for (PageGroup group : groups) {
                    int idx = group.indexOf(anItem);
                    if (idx >= 0) {
                        selectedIndex = idx;
                        selectedGroup = group;
                        showEntry((PageEntry)anItem);
                        if (activate) {
                            ((PageEntry)anItem).activate();
                        }
                    }
                }
            } else if (anItem instanceof String) {
                // Choosing a group header selects and shows that group's first entry.
                String groupName = (String)anItem;
                for (PageGroup group : groups) {
                    if (groupName.equals(group.name)) {
                        selectedGroup = group;
                        selectedIndex = 0;
                        showEntry(group.get(0));
                        if (activate) {
                            group.get(0).activate();
                        }
                    }
                }
            }
            // Range -1..-1 signals a selection change rather than a change of rows, so the combo
            // repaints its selected value.
            fireContentsChanged(this, -1, -1);
        }

        @Override
        public Object getSelectedItem() {
            // The selected entry is looked up again on each call, so an index left out of range by
            // later removals gives null instead of an exception. A header String is never
            // returned.
            if (selectedGroup != null && selectedIndex < selectedGroup.size() && selectedIndex >= 0) {
                return selectedGroup.get(selectedIndex);
            }
            return null;
        }

        @Override
        public int getSize() {
            int size = 0;
            for (PageGroup group : groups) {
                // The extra 1 per group is its header row.
                size += group.size() + 1;
            }
            return size;
        }

        @Override
        public Object getElementAt(int index) {
            // pos is the flat index of the current group's header. tracing index 4 from the
            // example: A's header is at 0, its entries cover 1..2, pos becomes 3; B's header is 3,
            // pos becomes 4 and 4 < 5 returns b1.
            int pos = 0;
            for (PageGroup group : groups) {
                if (pos == index) {
                    return group.getName();
                }
                pos++;
                if (index < pos + group.size()) {
                    return group.get(index - pos);
                }
                pos += group.size();
            }
            return null;
        }

        @Override
        public void addElement(Object obj) {
            // Only PageEntry objects are accepted; the entry joins the group whose name equals its
            // group key, otherwise a new group is appended at the end.
            if (obj instanceof PageEntry) {
                PageEntry entry = (PageEntry)obj;
                for (PageGroup group : groups) {
                    if (entry.getGroupKey().equals(group.name)) {
                        group.add(entry);
                        fireContentsChanged(this, 0, getSize() - 1);
                        return;
                    }
                }
                PageGroup group = new PageGroup(entry.getGroupKey());
                group.add(entry);
                groups.add(group);
                // A new group adds two rows at the end, its header and its entry; for example,
                // size 5 becomes 7 and rows 5..6 are reported.
                fireIntervalAdded(this, getSize() - 2, getSize() - 1);
            }
        }

        @Override
        public void removeElement(Object obj) {
            // Removes the entry from the first group that holds it and drops that group once it is
            // empty, so no header remains without entries. The selection is not changed.
            if (obj instanceof PageEntry) {
                for (PageGroup group : groups) {
                    if (group.remove(obj)) {
                        if (group.size() == 0) {
                            groups.remove(group);
                        }
                        fireContentsChanged(this, 0, getSize() - 1);
                        return;
                    }
                }
            }
        }

        @Override
        public void insertElementAt(Object obj, int index) {
            // The index is a flat index: a header index inserts at the front of that group, and an
            // entry index inserts before that entry in the same group. An index past the end does
            // nothing, and no new group is ever created here.
            if (obj instanceof PageEntry) {
                PageEntry entry = (PageEntry)obj;
                int pos = 0;
                for (PageGroup group : groups) {
                    if (pos == index) {
                        group.add(0, entry);
                        fireContentsChanged(this, 0, getSize() - 1);
                        return;
                    }
                    pos++;
                    if (index < pos + group.size()) {
                        group.add(index - pos, entry);
                        fireContentsChanged(this, 0, getSize() - 1);
                        return;
                    }
                    pos += group.size();
                }
            }
        }

        @Override
        public void removeElementAt(int index) {
            // A header index is ignored. Unlike removeElement, this leaves the group in place even
            // when its last entry is removed.
            int pos = 0;
            for (PageGroup group : groups) {
                if (pos == index) {
                    return;
                }
                pos++;
                if (index < pos + group.size()) {
                    group.remove(index - pos);
                    fireContentsChanged(this, 0, getSize() - 1);
                    return;
                }
                pos += group.size();
            }
        }

    }

    /**
     * Entries are drawn indented by three spaces in a plain font; group headers are drawn in bold.
     */
    private static class PageCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            String label;
            if (value instanceof PageEntry) {
                label = "   " + ((PageEntry)value).getLabel();
            } else {
                label = value != null ? value.toString() : "";
                // Header rows are never drawn as selected.
                isSelected = false;
            }
            super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);

            if (value instanceof PageEntry) {
                // The font is derived after the super call because the default renderer resets it
                // to the list font on each call, so bold and plain do not build up across rows.
                setFont(getFont().deriveFont(Font.PLAIN));
            } else {
                setFont(getFont().deriveFont(Font.BOLD));
            }
            return this;
        }
    }
}
