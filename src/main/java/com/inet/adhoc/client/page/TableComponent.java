package com.inet.adhoc.client.page;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A component that has a {@link TableLayout} as layout. This
 * allows a dynamic hiding and seeing components. Use
 * {@link #setVisibleRows(boolean, int...)} to show and hide specific rows.
 *
 */
public class TableComponent extends JPanel
{
    /**
     * This holds state on the current table rows, allowing to restore the
     * sizes.
     */
    private double[] rowSizes;

    /**
     * Creates a new instance.
     *
     * @see TableLayout#TableLayout(double[][])
     */
    public TableComponent(double[] columns, double[] rows) {
        this(new double[][] {columns, rows});
    }

    /**
     * Creates a new instance.
     *
     * @see TableLayout#TableLayout(double[][])
     */
    public TableComponent(double[][] size) {
        super.setLayout(new TableLayout(size));
        // The row sizes given at construction are the sizes restored whenever a hidden row is
        // shown again.
        rowSizes = getLayout().getRow();
    }

    /**
     * Set the horizontal gap between components.
     *
     * @param hGap the horizontal gap between components
     */
    public void setHGap(int hGap) {
        getLayout().setHGap(hGap);
    }

    /**
     * Set the vertical gap between components.
     *
     * @param vGap the vertical gap between components
     */
    public void setVGap(int vGap) {
        getLayout().setVGap(vGap);
    }

    /**
     * Set the visibility for the given rows.
     *
     * @param visible true, what means the given rows are visible.
     * @param rows the row indexes to update. Range from 0 inclusive to the
     * laysout height exclusive.
     */
    public void setVisibleRows(boolean visible, int... rows) {
        TableLayout layout = getLayout();
        int length = layout.getRow().length;
        // If rows were added to or removed from the layout after construction, the saved sizes no
        // longer match the row indexes, so the call changes nothing.
        if (length == rowSizes.length) {
            for (int i : rows) {
                // Indexes outside the layout are skipped silently.
                if (i >= 0 && i < length) {
                    // A hidden row gets height 0; showing it restores its construction size, not
                    // any size set later.
                    layout.setRow(i, visible ? rowSizes[i] : 0);
                }
            }
            // Lays out at once so the change shows without waiting for a revalidate.
            layout.layoutContainer(this);
            repaint();
        }
    }

    /**
     * Set the visibility for rows.
     *
     * @param rows the {@link RowVisibility} to update.
     */
    public void setVisibleRows(RowVisibility... rows) {
        TableLayout layout = getLayout();
        int length = layout.getRow().length;
        if (length == rowSizes.length) {
            for (RowVisibility rowVisibility : rows) {
                int rowIndex = rowVisibility.getRow();
                if (rowIndex >= 0 && rowIndex < length) {
                    layout.setRow(rowIndex, rowVisibility.isVisible() ? rowSizes[rowIndex] : 0);
                }
            }
            layout.layoutContainer(this);
            repaint();
        }
    }

    /**
     * @param component A component that is part of this layout
     * @return the first row of the component in this component. if the component is not part of this component -1 is returned
     * @see TableLayoutConstraints#row1
     */
    public int getRow(Component component) {
        TableLayoutConstraints constraints = getLayout().getConstraints(component);
        // A component that is not in this layout gives -1, which isVisibleRow reports as not
        // visible.
        return constraints == null ? -1 : constraints.row1;
    }

    /**
     * Get the visibility of a row.
     *
     * @param row the row to check for visibility
     * @return true, of the row is visible
     */
    public boolean isVisibleRow(int row) {
        TableLayout layout = getLayout();
        int length = layout.getRow().length;
        if (row >= 0 && row < length) {
            // Any row of size 0 counts as hidden, including one that was built with size 0.
            return layout.getRow(row) != 0.0;
        }
        return false;
    }

    /**
     * @return true, if the first row in the layout where the component is a
     *         member, is visible
     * @see #getRow(Component)
     * @see #isVisibleRow(int)
     */
    public boolean isVisibleRow(Component component) {
        return isVisibleRow(getRow(component));
    }

    /**
     * Ignoring other layout managers keeps the TableLayout in place, so the cast in getLayout
     * always holds.
     */
    @Override
    public final void setLayout(LayoutManager mgr) { // not allowed
    }

    /**
     * @return the layout. This is not the generic {@link LayoutManager}, its
     *         always a {@link TableLayout}.
     */
    @Override
    public TableLayout getLayout() {
        return (TableLayout) super.getLayout();
    }

    /**
     * A zero minimum size lets parents shrink this panel completely.
     */
    @Override
    public Dimension getMinimumSize() {
        return new Dimension(0, 0);
    }

    /**
     * Row visibility.
     */
    public static class RowVisibility {
        /**
         * Row
         */
        private int row;

        /**
         * Set if row is visible.
         */
        private boolean visible;

        /**
         * Create a new instance.
         *
         * @param row row
         * @param visible set if row is visible.
         */
        public RowVisibility(int row, boolean visible) {
            this.row = row;
            this.visible = visible;
        }

        /**
         * Row.
         *
         * @return the row
         */
        public int getRow() {
            return row;
        }

        /**
         * is visible.
         *
         * @return visible
         */
        public boolean isVisible() {
            return visible;
        }
    }
}
