/*
 * Shows one button per chart category in a row and lets the user pick a concrete chart type from a
 * popup listing that category's variants. The constructor fills a hidden catalogue, chartButtons,
 * with every type and orientation, but places only four category buttons on the panel. Entering or
 * pressing a category button calls showPopup, which builds fresh copies of the matching catalogue
 * entries. Pressing one of those copies moves its icon, type, category and orientation into the
 * category button and calls selectButton, which updates the selection of every panel button and
 * fires PROPERTY_CHART_TYPE with that button as the new value. setChartType follows the same
 * copy-and-select path when called from code.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.model.ChartVO.ChartType;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.guilib.GUIUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The buttons that shows the possible type for charts
 */
public class ChartTypePanel extends JPanel
{
    /**
     * The same Icon object serves as the first catalogue entry of its category and as the initial
     * panel button of that category.
     */
    private Icon barIcon = AHClientUtils.getImageIcon( "chBar2D.png" );

    private Icon lineIcon = AHClientUtils.getImageIcon( "chLine.png" );

    private Icon areaIcon = AHClientUtils.getImageIcon( "chArea2DStacked.png" );

    private Icon pieIcon = AHClientUtils.getImageIcon( "chPie2D.png" );

    /**
     * Gray draws the inner frame of every border state; orange draws the outer frames of the hover
     * and selected states.
     */
    private Color borderGray;

    private Color borderOrange;

    /**
     * All three border states reserve 7 pixels on each side (normalBorder as 6 empty pixels plus a
     * 1-pixel line), so switching state never changes a button's size and the gray frame stays in
     * the same place.
     */
    private Border selectedBorder;

    private Border hoverBorder;

    private Border normalBorder;

    /**
     * One popup is reused for every category; showPopup empties and refills it each time it opens.
     */
    private JPopupMenu popupMenu;

    /**
     * hoverListener is attached to every ChartTypeButton while it is displayable (see addNotify);
     * clickListener is attached only to the panel's category buttons.
     */
    private MouseListener hoverListener;

    private MouseListener clickListener;

    /**
     * Catalogue of all selectable variants. These buttons are never added to a container and never
     * selected; they serve only as templates for the popup and for setChartType.
     */
    private ArrayList<ChartTypeButton> chartButtons;

    /**
     * Default Constructor
     */
    public ChartTypePanel()
    {
        // Left-aligned row with 2-pixel horizontal and 5-pixel vertical gaps.
        super( new FlowLayout( FlowLayout.LEFT, 2, 5 ) );

        // the borders
        borderGray = new Color( 92, 92, 92 );
        borderOrange = new Color( 222, 125, 51 );
        // The borders must exist before any ChartTypeButton is built, because its constructor
        // installs normalBorder.
        selectedBorder = new ChartButtonBorder( false );
        hoverBorder = new ChartButtonBorder( true );
        normalBorder = BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 6, 6, 6, 6 ),
                                                           BorderFactory.createLineBorder( borderGray ) );

        popupMenu = GUIUtilities.createPopupMenu();
        popupMenu.addPopupMenuListener( new PopupMenuListener()
        {

            public void popupMenuWillBecomeVisible( PopupMenuEvent e )
            {
                // nothing to do
            }

            // When the popup closes, the panel button under the mouse, if any, becomes selected.
            // getMousePosition returns null when the pointer is not over this panel. The cast
            // holds because addChartButton is the only code that adds children.
            public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
            {
                Point pMouse = getMousePosition();
                if( pMouse != null )
                {
                    for( Component comp : getComponents() )
                    {
                        if( comp.getBounds().contains( pMouse ) )
                        {
                            // select this button
                            selectButton( (ChartTypeButton)comp, false );
                            break;
                        }
                    }
                }
            }

            public void popupMenuCanceled( PopupMenuEvent e )
            {
                // nothing to do
            }
        } );

        // Shows the hover frame only on unselected buttons, so the selected frame is never
        // overwritten; leaving the button restores normalBorder.
        hoverListener = new MouseAdapter()
        {

            @Override
            public void mouseEntered( MouseEvent e )
            {
                ChartTypeButton source = (ChartTypeButton)e.getSource();
                if( !source.isSelected() )
                {
                    source.setBorder( hoverBorder );
                }
            }

            @Override
            public void mouseExited( MouseEvent e )
            {
                ChartTypeButton source = (ChartTypeButton)e.getSource();
                if( !source.isSelected() )
                {
                    source.setBorder( normalBorder );
                }
            }
        };
        clickListener = new MouseAdapter()
        {

            // Just moving onto a category button opens its variant popup.
            @Override
            public void mouseEntered( MouseEvent e )
            {
                ChartTypeButton source = (ChartTypeButton)e.getSource();
                showPopup( source );
            }

            @Override
            public void mousePressed( MouseEvent e )
            {
                // Pressing selects the category button with its current type, then opens the popup
                // again if it is not already showing from the mouse entering.
                final ChartTypeButton source = (ChartTypeButton)e.getSource();

                if( !source.isSelected() )
                {
                    selectButton( source, false );
                }

                if( !popupMenu.isVisible() )
                {
                    showPopup( source );
                }
            }
        };

        // Category 0 holds the Bar types, 1 the Line types, 2 the Area types and 3 the Pie and
        // Ring types. Each type appears once per orientation, so a type plus the horizontal flag
        // identifies exactly one entry. Insertion order is the order of the popup buttons.
        chartButtons = new ArrayList<ChartTypePanel.ChartTypeButton>();
        chartButtons.add( new ChartTypeButton( barIcon, ChartType.Bar_2D, 0 ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chBar2DStacked.png" ),
                                               ChartType.Bar_2D_Stacked, 0 ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chBar2DPercent.png" ),
                                               ChartType.Bar_2D_Percent, 0 ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chBar3D.png" ), ChartType.Bar_3D, 0 ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chBar3DStacked.png" ),
                                               ChartType.Bar_3D_Stacked, 0 ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chBar3DPercent.png" ),
                                               ChartType.Bar_3D_Percent, 0 ) );
        // include the horizontal versions
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chBar2D_H.png" ), ChartType.Bar_2D, 0,
                                               true ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chBar2DStacked_H.png" ),
                                               ChartType.Bar_2D_Stacked, 0, true ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chBar2DPercent_H.png" ),
                                               ChartType.Bar_2D_Percent, 0, true ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chBar3D_H.png" ), ChartType.Bar_3D, 0,
                                               true ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chBar3DStacked_H.png" ),
                                               ChartType.Bar_3D_Stacked, 0, true ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chBar3DPercent_H.png" ),
                                               ChartType.Bar_3D_Percent, 0, true ) );

        chartButtons.add( new ChartTypeButton( lineIcon, ChartType.Line, 1 ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chLineStacked.png" ),
                                               ChartType.Line_Stacked, 1 ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chLinePercent.png" ),
                                               ChartType.Line_Percent, 1 ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chLine_M.png" ), ChartType.Line_Marker, 1 ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chLineStacked_M.png" ),
                                               ChartType.Line_Marker_Stacked, 1 ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chLinePercent_M.png" ),
                                               ChartType.Line_Marker_Percent, 1 ) );
        // include the horizontal versions
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chLine_H.png" ), ChartType.Line, 1, true ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chLineStacked_H.png" ),
                                               ChartType.Line_Stacked, 1, true ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chLinePercent_H.png" ),
                                               ChartType.Line_Percent, 1, true ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chLine_M_H.png" ), ChartType.Line_Marker, 1,
                                               true ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chLineStacked_M_H.png" ),
                                               ChartType.Line_Marker_Stacked, 1, true ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chLinePercent_M_H.png" ),
                                               ChartType.Line_Marker_Percent, 1, true ) );

        chartButtons.add( new ChartTypeButton( areaIcon, ChartType.Area_2D_Stacked, 2 ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chArea2DPercent.png" ),
                                               ChartType.Area_2D_Percent, 2 ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chArea3DStacked.png" ),
                                               ChartType.Area_3D_Stacked, 2 ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chArea3DPercent.png" ),
                                               ChartType.Area_3D_Percent, 2 ) );
        // include the horizontal versions
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chArea2DStacked_H.png" ),
                                               ChartType.Area_2D_Stacked, 2, true ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chArea2DPercent_H.png" ),
                                               ChartType.Area_2D_Percent, 2, true ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chArea3DStacked_H.png" ),
                                               ChartType.Area_3D_Stacked, 2, true ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chArea3DPercent_H.png" ),
                                               ChartType.Area_3D_Percent, 2, true ) );

        chartButtons.add( new ChartTypeButton( pieIcon, ChartType.Pie_2D, 3 ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chPie3D.png" ), ChartType.Pie_3D, 3 ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chRing2D.png" ), ChartType.Ring_2D, 3 ) );
        chartButtons.add( new ChartTypeButton( AHClientUtils.getImageIcon( "chRing3D.png" ), ChartType.Ring_3D, 3 ) );

        // The panel shows these four buttons, one per category, each starting with its category's
        // first vertical type. They are instances separate from the catalogue, and copyTo
        // overwrites them later.
        addChartButton( new ChartTypeButton( barIcon, ChartType.Bar_2D, 0 ) );
        addChartButton( new ChartTypeButton( lineIcon, ChartType.Line, 1 ) );
        addChartButton( new ChartTypeButton( areaIcon, ChartType.Area_2D_Stacked, 2 ) );
        addChartButton( new ChartTypeButton( pieIcon, ChartType.Pie_2D, 3 ) );
        // Selects the Bar button at start. This already fires PROPERTY_CHART_TYPE, before any
        // outside listener can be registered.
        selectButton( (ChartTypeButton)getComponent( 0 ), true );
    }

    private void addChartButton( ChartTypeButton button )
    {
        // Only the panel's own buttons get the click listener; the hover listener is added in
        // addNotify.
        super.add( button );
        button.addMouseListener( clickListener );
    }

    private void selectButton( ChartTypeButton button, boolean fireProperty )
    {
        // Selection is decided by equals, that is by chart type and orientation. Panel buttons
        // hold types from different categories, so only the requested button ends up selected.
        // setSelected swaps the border only on a real change.
        for( Component component : getComponents() )
        {
            ChartTypeButton current = (ChartTypeButton)component;
            current.setSelected( current.equals( button ) );
        }
        repaint();
        // An old value of null makes the event fire on every call, even when the same button is
        // selected again.
        firePropertyChange( "PROPERTY_CHART_TYPE", null, button );
    }

    /**
     * Sets the panel selection to the given chart type
     * 
     * @param chartType . The chart type to be selected if exists
     * @param horizontal . Horizontal
     */
    public void setChartType( ChartType chartType, boolean horizontal )
    {
        // Finds the catalogue entry with the requested type and orientation, copies it into the
        // panel button of the same category and selects that button; if nothing matches, the
        // selection stays as it was. For example, (Line_Stacked, true) matches the category-1
        // entry with chLineStacked_H.png, which then replaces the Line button's icon and type.
        for( ChartTypeButton current : chartButtons )
        {
            if( current.chartType == chartType && current.horizontal == horizontal )
            {
                for( Component component : getComponents() )
                {
                    ChartTypeButton button = (ChartTypeButton)component;
                    if( button.category == current.category )
                    {
                        // copyTo also copies the template's unselected state; the selectButton
                        // call right after sets the button selected again.
                        current.copyTo( button );
                        selectButton( button, false );
                        break;
                    }
                }
            }
        }
    }

    /**
     * @param button the ChartButton from which this popup is coming from
     */
    protected void showPopup( final ChartTypeButton button )
    {
        // Each popup gets its own listener bound to the panel button it was opened for, so the
        // chosen variant is copied back into that button.
        MouseAdapter clickListener = new MouseAdapter()
        {

            @Override
            public void mousePressed( MouseEvent e )
            {
                // copy the data
                ChartTypeButton source = (ChartTypeButton)e.getSource();
                source.copyTo( button );
                // Hiding the popup runs popupMenuWillBecomeInvisible first; the selectButton call
                // afterwards sets the final selection to the chosen button and fires the event.
                popupMenu.setVisible( false );
                // select the button
                selectButton( button, true );
            }

        };

        // Rebuilt on every show, because the contents depend on the category of the button.
        popupMenu.removeAll();
        JPanel subMenu = new JPanel( new FlowLayout( FlowLayout.LEFT, 2, 2 ) );
        subMenu.setBackground( getBackground() );
        for( ChartTypeButton current : chartButtons )
        {
            if( button.category == current.category )
            {
                // create a new popup menu item
                ChartTypeButton popupButton = new ChartTypeButton( current.getIcon(), current.getChartType(),
                                                                   current.getCategory(), current.isHorizontal() );
                // Fresh copies are needed because a component can sit in only one container. A
                // copy is marked selected when the panel button is selected and has the same type
                // and orientation.
                popupButton.setSelected( button.isSelected() && popupButton.equals( button ) );
                subMenu.add( popupButton );
                popupButton.addMouseListener( clickListener );

                // a row holds 4 buttons for area, 6 for bar, line, pie
                int max = button.category == 2 ? 3 : 5;
                // A row is closed once it holds max+1 buttons, which is 4 for Area and 6
                // otherwise. Bar and Line each have 12 variants and give two rows of 6, Area has 8
                // and gives two rows of 4, and Pie has 4, which stay in one unfinished row.
                if( subMenu.getComponentCount() > max )
                {
                    // start a new sub menu
                    popupMenu.add( subMenu );
                    subMenu = new JPanel( new FlowLayout( FlowLayout.LEFT, 2, 2 ) );
                    subMenu.setBackground( getBackground() );
                }
            }
        }
        // be sure the buttons are added
        if( subMenu.getComponentCount() > 0 )
        {
            // Adds the last, partly filled row. This is skipped when the variants divided evenly
            // into full rows, since those were already added.
            popupMenu.add( subMenu );
        }
        // refresh the popup
        popupMenu.revalidate();
        // Opens in panel coordinates, 2 pixels below the button's bottom edge.
        popupMenu.show( ChartTypePanel.this, button.getX(), button.getY() + button.getHeight() + 2 );
    }

    /**
     * Returns the first selected panel button, or null if none is selected.
     */
    ChartTypeButton getSelectedButton()
    {
        for( Component component : getComponents() )
        {
            ChartTypeButton button = (ChartTypeButton)component;
            if( button.isSelected() )
            {
                return button;
            }
        }
        return null;
    }

    /**
     * Gets the 'popup-menu' of this component.
     * 
     * @return the popup
     */
    public JPopupMenu getPopupMenu()
    {
        return popupMenu;
    }

    /**
     * Border of a chart button, drawn as nested rectangles.
     */
    @SuppressWarnings("serial")
    private class ChartButtonBorder extends AbstractBorder
    {
        /**
         * Inset on every side: the outer orange line plus the six lines drawn inside it.
         */
        private int thickness = 7;

        private boolean raised;

        public ChartButtonBorder( boolean raised )
        {
            this.raised = raised;
        }

        /**
         * The outer orange rectangle is drawn in both states. Raised (hover) adds only a gray
         * rectangle 6 pixels in; otherwise a white line at 1, orange lines at 2 to 5 and gray at 6
         * fill the whole band. drawRect covers width+1 pixels, hence the minus 1 and minus 2*i.
         * With width 40, the gray rectangle spans columns 6 to 33, which is 6 pixels from both
         * edges.
         */
        @Override
        public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
        {
            g.setColor( borderOrange );
            g.drawRect( x, y, width - 1, height - 1 );
            if( raised )
            {
                g.setColor( borderGray );
                int med = 5;
                g.drawRect( x + 1 + med, y + 1 + med, width - 3 - 2 * med, height - 3 - 2 * med );
            }
            else
            {
                g.setColor( Color.WHITE );
                g.drawRect( x + 1, y + 1, width - 3, height - 3 );
                g.setColor( borderOrange );
                for( int i = 1; i <= 5; i++ )
                {
                    if( i == 5 )
                    {
                        g.setColor( borderGray );
                    }
                    g.drawRect( x + 1 + i, y + 1 + i, width - 3 - 2 * i, height - 3 - 2 * i );
                }
            }
        }

        @Override
        public Insets getBorderInsets( Component c )
        {
            return new Insets( thickness, thickness, thickness, thickness );
        }

        /**
         * Fills and returns the caller's Insets object instead of creating a new one.
         */
        @Override
        public Insets getBorderInsets( Component c, Insets insets )
        {
            insets.bottom = insets.right = insets.top = insets.left = thickness;
            return insets;
        }
    }

    /**
     * A label used as a button. It carries a chart type, a category that groups the popup, and an
     * orientation, and it shows its selection only through its border.
     */
    @SuppressWarnings("serial")
    class ChartTypeButton extends JLabel
    {
        private ChartType chartType;

        private int category;

        private boolean horizontal;

        private boolean selected;

        /**
         * Creates a button for a non-horizontal chart
         * 
         * @param icon the icon for the button
         * @param chartType the chart type
         * @param category the category to use for sub menus
         */
        public ChartTypeButton( Icon icon, ChartType chartType, int category )
        {
            this( icon, chartType, category, false );
        }

        /**
         * Creates a button
         * 
         * @param icon the icon for the button
         * @param chartType the chart type
         * @param category the category to use for sub menus
         * @param horizontal true if the chart is a horizontal one
         */
        public ChartTypeButton( Icon icon, ChartType chartType, int category, boolean horizontal )
        {
            super( icon );
            this.chartType = chartType;
            this.category = category;
            this.horizontal = horizontal;
            setBorder( normalBorder );
        }

        @Override
        public void addNotify()
        {
            // Adding the hover listener here and removing it in removeNotify keeps it attached
            // only while the button is displayable, so a button that is removed and added again
            // holds it once.
            super.addNotify();
            addMouseListener( hoverListener );
        }

        @Override
        public void removeNotify()
        {
            super.removeNotify();

            // remove the listener
            removeMouseListener( hoverListener );
        }

        /**
         * Changes the button's selection status
         * 
         * @param selected the button's selected status
         */
        public void setSelected( boolean selected )
        {
            // Only a real change swaps the border, so setting an unchanged state leaves a hover
            // border in place.
            if( this.selected != selected )
            {
                this.selected = selected;
                setBorder( selected ? selectedBorder : normalBorder );
            }
        }

        /**
         * Gets the button category of the button
         * 
         * @return the category
         */
        public int getCategory()
        {
            return category;
        }

        /**Gets the chart type of the button
         * 
         * @return the type
         */
        public ChartType getChartType()
        {
            return chartType;
        }

        /**
         * Checks if the button is for a horizontal chart
         * 
         * @return true, if horizontal
         */
        public boolean isHorizontal()
        {
            return horizontal;
        }

        /**Checks if the button is selected
         * 
         * @return true, if button selected
         */
        public boolean isSelected()
        {
            return selected;
        }

        /**
         * Copies this button settings to another button
         *
         * @param button the button to receive the data
         */
        public void copyTo( ChartTypeButton button )
        {
            // Overwrites the target's icon, selection, type, category and orientation, so the
            // target takes on this button's identity while keeping its own listeners and position.
            // setSelected runs before the fields change.
            button.setIcon( getIcon() );
            button.setSelected( isSelected() );
            button.chartType = getChartType();
            button.category = getCategory();
            button.horizontal = isHorizontal();
        }

        /**
         * Allows list / set compare
         * 
         * @param other the other button to compare with
         * @return is it the same button? Button equality only compares type and orientation
         */
        @Override
        public boolean equals( Object other )
        {
            // Equality ignores category and icon, so a catalogue entry, its popup copy and a panel
            // button that took its data are all equal.
            return other instanceof ChartTypeButton && chartType == ( (ChartTypeButton)other ).chartType
                && horizontal == ( (ChartTypeButton)other ).horizontal;
        }

    }

}
