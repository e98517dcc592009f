/*
 * Holds the image icons the client's pages show for database objects, field data types, grouping,
 * sorting and summary actions, and filter removal. Interface fields are implicitly public static
 * final, so each icon comes from a single AHClientUtils.getImageIcon call made when the interface
 * is initialized, and pages use them by implementing or naming PageIcons.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.client.AHClientUtils;

import javax.swing.ImageIcon;

/**
 * The icons used by the pages of the client.
 */
public interface PageIcons
{
    // Datenbank Icons
    ImageIcon tableIcon = AHClientUtils.getImageIcon("table_16.png");

    ImageIcon viewIcon = AHClientUtils.getImageIcon("view_16.png");

    ImageIcon storedProcIcon = AHClientUtils.getImageIcon("sp_16.png");

    ImageIcon sqlIcon = AHClientUtils.getImageIcon("sql_16.png");

    // Feld Icons
    ImageIcon numberFieldIcon = AHClientUtils.getImageIcon("f_n_16.png");

    ImageIcon stringFieldIcon = AHClientUtils.getImageIcon("f_s_16.png");

    ImageIcon dateFieldIcon = AHClientUtils.getImageIcon("f_d_16.png");

    ImageIcon timeFieldIcon = AHClientUtils.getImageIcon("f_t_16.png");

    ImageIcon dateTimeFieldIcon = AHClientUtils.getImageIcon("f_dt_16.png");

    ImageIcon currencyFieldIcon = AHClientUtils.getImageIcon("f_cur_16.png");

    ImageIcon booleanFieldIcon = AHClientUtils.getImageIcon("f_b_16.png");

    ImageIcon binaryFieldIcon = AHClientUtils.getImageIcon("f_bin_16.png");

    ImageIcon unknownFieldIcon = AHClientUtils.getImageIcon("f_unknown_16.png");

    // Gruppen Icons
    ImageIcon trashIcon = AHClientUtils.getImageIcon("Trash.png");

    ImageIcon intervalIcon = AHClientUtils.getImageIcon("Interval.png");

    /**
     * The original, up and down sort icons are three separate images, so a page can show a
     * different icon for each of the three sort choices.
     */
    ImageIcon sortOriginalIcon = AHClientUtils.getImageIcon("SortOriginal.png");

    ImageIcon sortUpIcon = AHClientUtils.getImageIcon("SortUp.png");

    ImageIcon sortDownIcon = AHClientUtils.getImageIcon("SortDown.png");

    ImageIcon sumIcon = AHClientUtils.getImageIcon("Sum.png");

    ImageIcon sumHeaderIcon = AHClientUtils.getImageIcon("SumHeader.png");

    /**
     * Loads the same file, f_d_16.png, as dateFieldIcon, but through its own getImageIcon call.
     */
    ImageIcon dateIcon = AHClientUtils.getImageIcon("f_d_16.png");

    // Filter Icons
    ImageIcon REMOVE_ICON = AHClientUtils.getImageIcon("Remove.png");

}
