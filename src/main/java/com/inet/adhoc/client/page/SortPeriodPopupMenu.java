package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO.IntervalType;
import com.inet.adhoc.base.model.GroupVO.SortOrder;
import com.inet.adhoc.base.model.GroupVO.TimePeriod;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.guilib.GUIUtilities;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * PopupMenu that offers the sort order or time period choice to the user
 */
public class SortPeriodPopupMenu extends JPopupMenu
{
    /**
     * Every item gets either this icon or emptyIcon, so the text of selected and unselected
     * entries stays aligned.
     */
    public final static Icon selectedIcon = AHClientUtils.getImageIcon( "Selected.png" );

    public final static Icon emptyIcon = AHClientUtils.getImageIcon( "empty.png" );

    /**
     * Time period choice popup menu for aggregation and split in the time period with selected value set
     *
     * @param aListener action listener attached to choice popup menu
     * @param timePeriod the selected aggregation or split interval
     * @param intervalType the selected interval type
     * @param valueType the value type of the field
     * @return SortPeriodPopupMenu the period choice popup menu
     */
    public static SortPeriodPopupMenu getPeriodMenu( ActionListener aListener, TimePeriod timePeriod, IntervalType intervalType,
                                                     int valueType )
    {
        // A null sort order makes populate build the period menu. The allowOriginalOrder value is
        // ignored on that path.
        return getSharedMenu( aListener, null, timePeriod, intervalType, valueType, true );
    }

    /**
     * Sort order choice popup menu with selected value set
     *
     * @param aListener action listener attached for all items to listen to
     * @param sortOrder the selected sort order
     * @param allowOriginalOrder true, if original order should be offered
     * @return SortPeriodPopupMenu the sort order menu
     */
    public static SortPeriodPopupMenu getSortMenu( ActionListener aListener, SortOrder sortOrder, boolean allowOriginalOrder )
    {
        // With no time period and no interval type, a null sortOrder leaves the menu empty,
        // because neither branch in populate applies.
        return getSharedMenu( aListener, sortOrder, null, null, -1, allowOriginalOrder );
    }

    /**
     * This method has only a single actual popup menu. When a popup is needed, this method makes sure that the popup
     * is created if required, then the menu is populated and returned.
     *
     * @param aListener action listener attached for all items to listen to
     * @param sortOrder The default value for the sort order
     * @param timePeriod the selected aggregation or split interval
     * @param intervalType the used drill type to use for time intervals
     * @param valueType the value type of the field
     * @param allowOriginalOrder true, if original order should be offered
     * @return SortPeriodPopupMenu the sort order menu
     */
    private static SortPeriodPopupMenu getSharedMenu( ActionListener aListener, SortOrder sortOrder, TimePeriod timePeriod,
                                                      IntervalType intervalType, int valueType,
                                                      boolean allowOriginalOrder )
    {
        // Both menu kinds share one instance, created on first use. Each call refills it, so a
        // menu returned earlier changes content too. The escape handling is registered only once,
        // at creation.
        if( instance == null )
        {
            instance = new SortPeriodPopupMenu();
            GUIUtilities.hideOnEscape( instance );
        }
        instance.populate( aListener, sortOrder, timePeriod, intervalType, valueType, allowOriginalOrder );
        return instance;
    }

    /**
     * Set all menu items and mark selected values based on the arguments given.
     *
     * @param aListener action listener attached for all items to listen to
     * @param sortOrder The default value for the sort order
     * @param timePeriod the selected aggregation or split interval, null to show sort order menu
     * @param intervalType the used drill type to use for time intervals
     * @param valueType the value type of the field
     * @param allowOriginalOrder true, if original order should be offered
     */
    private void populate( ActionListener aListener, SortOrder sortOrder, TimePeriod timePeriod, IntervalType intervalType,
                           int valueType, boolean allowOriginalOrder )
    {
        // This drops the items of the previous use together with their listeners. Without it,
        // entries and listeners would pile up across calls.
        removeAll();
        // The sort order takes precedence. If both a sort order and a time period are given, only
        // sort entries are shown.
        if( sortOrder != null )
        {
            ButtonGroup buttonGroup = new ButtonGroup();
            for( SortOrder next : SortOrder.values() )
            {
                if( !allowOriginalOrder && next == SortOrder.Original )
                {
                    continue;
                }
                JMenuItem menuItem = new JMenuItem( Msg.getMsg( next.getI18nKey() ) );
                menuItem.addActionListener( aListener );
                // The listener reads the chosen enum constant from this property. In the period
                // menu the constant's type tells period choices from interval types.
                menuItem.putClientProperty( "KEY_VALUE", next );
                buttonGroup.add( menuItem );
                updateItemIcon( menuItem, sortOrder == next );
                add( menuItem );
            }
        }
        else if( timePeriod != null && intervalType != null )
        {
            ButtonGroup buttonGroup = new ButtonGroup();
            for( TimePeriod next : TimePeriod.values() )
            {
                // This relies on the declaration order of TimePeriod: every constant declared
                // before Second is skipped. Reordering the enum changes what time fields are
                // offered.
                if( valueType == FieldVO.TIME && next.ordinal() < TimePeriod.Second.ordinal() )
                {
                    // time fields are offered only the periods from Second on
                    continue;
                }

                JMenuItem menuItem = new JMenuItem( Msg.getMsg( next.getI18nKey() ) );
                menuItem.addActionListener( aListener );
                menuItem.putClientProperty( "KEY_VALUE", next );
                buttonGroup.add( menuItem );
                updateItemIcon( menuItem, timePeriod == next );
                add( menuItem );
            }
            // Periods and interval types share one listener but have separate button groups, so
            // one choice of each kind is marked.
            addSeparator();
            ButtonGroup typeButtonGroup = new ButtonGroup();
            for( IntervalType next : IntervalType.values() )
            {
                JMenuItem menuItem = new JMenuItem( Msg.getMsg( next.getI18nKey() ) );
                menuItem.addActionListener( aListener );
                menuItem.putClientProperty( "KEY_VALUE", next );
                typeButtonGroup.add( menuItem );
                updateItemIcon( menuItem, intervalType == next );
                add( menuItem );
            }
        }
    }

    /**
     * This instance is shared between popup menus to sort and group by time and date.
     */
    private static SortPeriodPopupMenu instance;

    /**
     * Default constructor.
     */
    private SortPeriodPopupMenu()
    {
        // nothing to do
    }

    /**
     * Set the icon directly.
     *
     * @param menuItem to set icon on
     * @param isSelected true if selected, otherwise false
     */
    public static void updateItemIcon( JMenuItem menuItem, boolean isSelected )
    {
        // The selection is shown only through this icon, not through the item's selected state.
        menuItem.setIcon( isSelected ? selectedIcon : emptyIcon );
        menuItem.setIconTextGap( 1 );
    }
}
