/*
 * Shows a wizard page for choosing one report template: a category list on the left, hosted in a
 * page switcher with one entry per request handler, and a black, wrapping grid of report
 * thumbnails on the right. setPageData turns the category map into ReportThumbnail panels stored
 * per category path; picking a category fills the grid, and clicks, arrow keys or setUserChoices
 * all go through selectReport, which stores the chosen id, swaps thumbnail borders and may fire
 * PROP_USER_DATA_CHANGE. The selected id, the current category, the per-path map and the lazily
 * built all-reports list are shared by every handler. setPageData has to run before any selection
 * can find a thumbnail.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.model.ReportTypesMapVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.adhoc.client.AHConfig;
import com.inet.adhoc.client.AHWizard;
import com.inet.adhoc.client.gui.SplitPaneStyler;
import com.inet.adhoc.io.IRequestHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Page of type PageType.Report; its user choice is a single report id, wrapped in a NumberVO by
 * getUserChoices.
 */
public class ReportPage extends PageComponent {

    /*
     * Title strings for our blank page thumbnails.
     */
    private String blankReportTitle = Msg.getMsg("blankReport");
    /**
     * Each title serves as both the name and the display title of a blank template thumbnail.
     */
    private String blankLandscapeTitle = Msg.getMsg("blankLandscape");
    /**
     * Used twice to form the blank templates' category path "title/title", so that category gets
     * depth 1 and an indented label.
     */
    private String blankDirectoryTitle = Msg.getMsg("blankDirectory");

    /**
     * Must be declared before normalBorder, whose line border reads it during field
     * initialization; HighlightBorder reads both colors only when painting.
     */
    private Color darkGray = new Color(92, 92, 92);
    /**
     * Outer frame color of both HighlightBorder variants, and the fill of the thick selection
     * ring.
     */
    private Color accentColor = new Color(222, 125, 51);

    /**
     * HighlightBorder(false) paints the thick accent ring, so it marks the selected thumbnail.
     */
    private Border selectedBorder = new HighlightBorder(false);
    /**
     * HighlightBorder(true) paints only an outer accent frame plus the inner gray line, used while
     * the mouse is over an unselected thumbnail.
     */
    private Border hoverBorder = new HighlightBorder(true);
    /**
     * A 6 px empty border plus a 1 px line gives 7 px insets, the same as HighlightBorder's
     * padding, so the gray line stays in place when borders are swapped.
     */
    private Border normalBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(6, 6, 6, 6),
            BorderFactory.createLineBorder(darkGray));

    /**
     * One listener instance is created after the borders it uses and then shared by every
     * thumbnail.
     */
    private MouseAdapter thumbnailMouseListener = createThumbnailMouseListener();

    /**
     * Id of the selected report; null means no selection. The blank templates use -1 and -2.
     */
    private Integer selectedReportId = null;

    private JList categoryList = new JList() {
        @Override
        public Dimension getPreferredSize() {
            Dimension ps = super.getPreferredSize();
            // Narrow lists get 20 px of extra room: a preferred width of 90 becomes 110, while 120
            // stays 120.
            if (ps.width <= 100) {
                ps.width += 20;
            }
            return ps;
        }
    };

    /**
     * Shared as the component of every handler entry in the page switcher (see
     * HandlerCategory.getComponent).
     */
    private JScrollPane categoryScroll = new JScrollPane(categoryList);

    /**
     * Last category whose reports were put in the grid; both the selection listener and
     * showCategory compare against it to skip rebuilds.
     */
    private CategoryItem currentCategory;

    /**
     * Gaps are hgap 10 and vgap 5, and fill mode is on, so gaps in every row are widened to match
     * the first row.
     */
    private JPanel thumbnailPanel = new JPanel(new WrapLayout(10, 5)) {
        {
            setName("ReportPage.content");
        }

        @Override
        public Dimension getPreferredSize() {
            // Width is fixed at 100 and the height comes from the layout's previous pass, so
            // layoutContainer must run before this value is current.
            return ((WrapLayout) getLayout()).getPanelPreferredSize(this);
        }
    };

    /**
     * With no horizontal scrollbar, the panel's small preferred width lets the viewport set its
     * width, and WrapLayout wraps thumbnails into rows that fit it.
     */
    private JScrollPane thumbnailScroll = new JScrollPane(thumbnailPanel,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    /**
     * Maps a category path (the map key from the page data, or the blank templates' path) to that
     * category's thumbnails. Sorting a list in place changes the order kept here.
     */
    private HashMap<String, List<ReportThumbnail>> reportsByCategory = new HashMap<String, List<ReportThumbnail>>();
    /**
     * Cached merge of all categories built by getAllReports; setPageData resets it to null so it
     * is rebuilt from new data.
     */
    private List<ReportThumbnail> allReports;

    private Comparator<ReportThumbnail> storedReportComparator = new Comparator<ReportThumbnail>() {
        // Negative ids come first, in descending order (-1 before -2, so the portrait blank comes
        // before the landscape one); the rest follow in case-insensitive name order.
        public int compareStored(ReportThumbnail d1, ReportThumbnail d2) {
            if (d1.reportId < 0 && d2.reportId < 0) {
                return d2.reportId - d1.reportId;
            }
            if (d1.reportId < 0) {
                return -1;
            }
            if (d2.reportId < 0) {
                return 1;
            }
            return d1.reportName.toLowerCase().compareTo(d2.reportName.toLowerCase());
        }

        @Override
        public int compare(ReportThumbnail d1, ReportThumbnail d2) {
            return compareStored(d1, d2);
        }
    };

    private Comparator<ReportThumbnail> historyReportComparator = new Comparator<ReportThumbnail>() {
        // Sorts by id in descending order, so ids 3, 12, 7 become 12, 7, 3.
        public int compareHistory(ReportThumbnail d1, ReportThumbnail d2) {
            return d2.reportId - d1.reportId;
        }

        @Override
        public int compare(ReportThumbnail d1, ReportThumbnail d2) {
            return compareHistory(d1, d2);
        }
    };

    private final AHConfig config;

    /**
     * Creates a new ReportPage component.
     * @param ahWizard the wizard this page belongs to
     */
    public ReportPage(AHWizard ahWizard) {
        // Registers the page with the wizard under PageType.Report before the components are set
        // up.
        super(PageType.Report, ahWizard);
        setName("ReportPage.main");

        this.config = ahWizard.getConfig();
        setLayout(new BorderLayout());

        // Scrolling by 10 px per unit instead of the default makes the mouse wheel usable over
        // tall thumbnails.
        thumbnailScroll.getVerticalScrollBar().setUnitIncrement(10);

        PageSwitcherPanel switcher = new PageSwitcherPanel();
        //deactivate panel resize

        switcher.setMinimumSize(new Dimension(0, 0));
        List<IRequestHandler> availableHandlers = config.getAvailableHandlers();
        // Each available handler becomes one switcher entry, and every entry shows the same
        // categoryScroll.
        for (IRequestHandler handler : availableHandlers) {
            switcher.addEntry(new HandlerCategory(handler));
        }
        // Marks the active handler's entry, found by its position in the available list, without
        // triggering it, so the wizard does not start over.
        switcher.selectIndex(config.getAvailableHandlers().indexOf(config.getReqHandler()), false);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                switcher, thumbnailScroll);
        SplitPaneStyler.style(split);
        // 130 px is the starting width of the category side.
        split.setDividerLocation(130);

        add(split, BorderLayout.CENTER);

        thumbnailPanel.setBackground(Color.BLACK);
        categoryList.setFixedCellHeight(18);
        categoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Listeners go in after the components are configured and before any page data arrives.
        bindListeners();
    }

    /**
     * Fallback for every arrow key when no shown thumbnail is selected: selects the grid's first
     * component, scrolls to it and calls firePageChanged. Does nothing for an empty grid.
     */
    private void selectFirstReport(Component[] reports) {
        if (reports != null && reports.length > 0) {
            ReportThumbnail firstReport = (ReportThumbnail) reports[0];
            selectReport(firstReport.reportId, false, true);
            scrollToReport(firstReport);
            firePageChanged();
        }
    }

    private void bindListeners() {

        // request the focus on click so that the arrow keys work
        thumbnailPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                thumbnailPanel.requestFocusInWindow();
            }
        });

        // select category and update list on right
        categoryList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent evt) {
                JList list = (JList) evt.getSource();
                CategoryItem item = (CategoryItem) list.getSelectedValue();

                // don't do anything if nothing has changed
                if (item == null || item.equals(currentCategory)) {
                    return;
                }

                currentCategory = item;

                List<ReportThumbnail> reports = null;
                // The group item "All" shows every category merged and sorted by getAllReports.
                if (item.isGroup) {
                    reports = getAllReports();
                } else {
                    reports = reportsByCategory.get(item.path);

                    // sort reports according to their type
                    if (reports != null && reports.size() > 0) {
                        // The first report's layout type decides the order of the whole list;
                        // other types keep the order of the page data.
                        AHConstants.LayoutType firstType = AHConstants.LayoutType.getType(reports.get(0).reportId);
                        if (firstType == AHConstants.LayoutType.HISTORY) {
                            // sort
                            Collections.sort(reports, historyReportComparator);

                        } else if (firstType == AHConstants.LayoutType.STORED) {
                            // sort, ensure negative ids come first
                            Collections.sort(reports, storedReportComparator);
                        }
                    }
                }

                thumbnailPanel.removeAll();
                for (ReportThumbnail report : reports) {
                    // History reports appear only in their own categories, never in the merged
                    // view.
                    if (item.isGroup && AHConstants.LayoutType.getType(report.reportId) ==
                            AHConstants.LayoutType.HISTORY) {
                        // don't display history reports in the "All" category
                        continue;
                    }
                    // Adding a thumbnail to this panel takes it out of any other parent; removeAll
                    // above leaves the panel empty first.
                    thumbnailPanel.add(report);
                }

                // Runs WrapLayout now so its totalHeight is up to date before revalidate asks the
                // panel for its preferred height; otherwise the scroll height would come from the
                // earlier layout.
                thumbnailPanel.doLayout();
                thumbnailPanel.revalidate();
                thumbnailPanel.repaint();
            }
        });

        categoryList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel result = (JLabel) super.getListCellRendererComponent(list, value,
                        index, isSelected, cellHasFocus);

                // make group labels (not indented) bold

                if (!value.toString().startsWith(" ")) {
                    Font font = result.getFont();
                    result.setFont(font.deriveFont(Font.BOLD));
                }
                return result;
            }

        });

        // add visual feedback for selections
        // and allow selection via arrow keys
        thumbnailPanel.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "right");
        // Moves one place forward in component order, wrapping across rows; it stays put on the
        // last thumbnail but still returns.
        thumbnailPanel.getActionMap().put("right", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                Component[] reports = thumbnailPanel.getComponents();
                for (int i = 0; i < reports.length; i++) {
                    ReportThumbnail curReport = (ReportThumbnail) reports[i];
                    if (isSelectedReport(curReport)) {
                        if (i < reports.length - 1) {
                            ReportThumbnail nextReport = (ReportThumbnail) reports[i + 1];
                            selectReport(nextReport.reportId, false, true);

                            // check if the two reports are on different Y
                            if (curReport.getY() != nextReport.getY()) {
                                // scroll to the selected report
                                scrollToReport(nextReport);
                            }

                            firePageChanged();
                        }
                        return;
                    }
                }

                // no report selected yet -- select first one
                selectFirstReport(reports);
            }
        });

        thumbnailPanel.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "left");
        // Moves one place back in component order; the first thumbnail stays selected.
        thumbnailPanel.getActionMap().put("left", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                Component[] reports = thumbnailPanel.getComponents();
                for (int i = 0; i < reports.length; i++) {
                    ReportThumbnail curReport = (ReportThumbnail) reports[i];
                    if (isSelectedReport(curReport)) {
                        if (i > 0) {
                            ReportThumbnail prevReport = (ReportThumbnail) reports[i - 1];
                            selectReport(prevReport.reportId, false, true);

                            // check if the two reports are on different Y
                            if (curReport.getY() != prevReport.getY()) {
                                // scroll to the selected report
                                scrollToReport(prevReport);
                            }
                            firePageChanged();
                        }
                        return;
                    }
                }
                // no report selected yet -- select first one
                selectFirstReport(reports);
            }
        });

        thumbnailPanel.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
        // Finds row and column of each thumbnail by watching its y position change, notes the cell
        // straight below the selection, and selects the thumbnail that lands there.
        thumbnailPanel.getActionMap().put("down", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                Component[] reports = thumbnailPanel.getComponents();
                int selectedY = -1;
                int selectedX = -1;

                int rowNum = -1;
                int colNum = -1;
                int yPos = Integer.MIN_VALUE;

                for (int i = 0; i < reports.length; i++) {
                    ReportThumbnail curReport = (ReportThumbnail) reports[i];
                    Point pos = curReport.getLocation();

                    // check row and column
                    if (pos.y != yPos) {
                        yPos = pos.y;
                        rowNum++;
                        colNum = 0;
                    } else {
                        colNum++;
                    }

                    if (selectedY != -1) {
                        // check if this is the correct position
                        if (selectedY == rowNum && selectedX == colNum) {
                            selectReport(curReport.reportId, false, true);
                            scrollToReport(curReport);
                            firePageChanged();
                            return;
                        }
                    } else if (isSelectedReport(curReport)) {
                        // Target cell is one row down in the same column, e.g. index 5 (row 1,
                        // column 1) looks for row 2, column 1, which is index 9.
                        selectedY = rowNum + 1;
                        selectedX = colNum;
                    }
                }

                // check if we're already in the last row
                if (selectedY != -1) {
                    // select the last element
                    ReportThumbnail lastReport = (ReportThumbnail) reports[reports.length - 1];
                    // Unlike the other arrow keys, this call does not fire the property change
                    // itself.
                    selectReport(lastReport.reportId, false, false);
                    scrollToReport(lastReport);
                    firePageChanged();

                } else {
                    // no report selected yet -- select first one
                    selectFirstReport(reports);
                }
            }
        });


        thumbnailPanel.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
        // Counts the first row's columns and maps the selection's row and column back into a
        // component index one row up.
        thumbnailPanel.getActionMap().put("up", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                Component[] reports = thumbnailPanel.getComponents();
                int rowNum = -1;
                int colNum = -1;
                int yPos = Integer.MIN_VALUE;
                int nrCols = -1;

                for (int i = 0; i < reports.length; i++) {
                    ReportThumbnail curReport = (ReportThumbnail) reports[i];
                    Point pos = curReport.getLocation();

                    // check row and column
                    if (pos.y != yPos) {
                        yPos = pos.y;
                        // The first row change after index 0 ends the first row, so its last
                        // column plus one is the column count: with 4 per row, colNum is 3 at
                        // index 4 and nrCols becomes 4.
                        if (nrCols == -1 && i != 0) {
                            nrCols = colNum + 1;
                        }

                        rowNum++;
                        colNum = 0;
                    } else {
                        colNum++;
                    }

                    if (isSelectedReport(curReport)) {
                        // go up
                        if (rowNum > 0 && nrCols > 0) {
                            // Index math takes every earlier row to be full: selected index 6 with
                            // 4 columns is row 1, column 2, giving (1-1)*4+2 = 2.
                            ReportThumbnail upperReport = (ReportThumbnail) reports[(rowNum - 1) * nrCols + colNum];
                            selectReport(upperReport.reportId, false, true);
                            scrollToReport(upperReport);
                            firePageChanged();
                        }
                        return;
                    }
                }

                // no report selected yet -- select first one
                selectFirstReport(reports);
            }
        });
    }

    /**
     * Scrolls so the thumbnail's top is at the viewport's top, but only when its top is above the
     * visible area or the top of its icon is below it.
     */
    private void scrollToReport(ReportThumbnail item) {
        // scroll if necessary
        Point pos = item.getLocation();
        int scrollY = thumbnailScroll.getVerticalScrollBar().getValue();

        // Example: a thumbnail at y 300 with icon top 7, viewport at 0 and 250 px high gives 307 >
        // 250, so the scrollbar jumps to 300.
        if (pos.y < scrollY || (pos.y + item.getIconTop()) >
                scrollY + thumbnailScroll.getViewport().getBounds().height) {
            thumbnailScroll.getVerticalScrollBar().setValue(pos.y);
        }
    }

    /*
     * Represents an element on the category list.
     */
    private class CategoryItem {

        private String path;
        private String label;
        private boolean isGroup;
        private int depth;

        CategoryItem(String path) {
            this(path, false);
        }

        CategoryItem(String path, boolean isGroup) {
            // Null is refused because the path is split and compared later.
            if (path == null) {
                throw new IllegalArgumentException("path is null");
            }
            this.path = path;
            this.isGroup = isGroup;
            // Path "a/b/c" splits into 3 parts: depth 2 and label "c" preceded by six spaces
            // (three per level). A path with no slash has depth 0 and no indent.
            String[] parts = path.split("/");
            depth = parts.length - 1;

            // compose label
            label = indent(parts.length - 1) + parts[parts.length - 1];
        }

        private String indent(int depth) {
            StringBuilder ret = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                ret.append("   ");
            }
            return ret.toString();
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CategoryItem) {
                CategoryItem other = (CategoryItem) obj;
                return other.path.equals(path) && other.isGroup == isGroup;
            }
            return false;
        }

        public int getDepth() {
            return depth;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData(VO data) {
        // A null argument leaves the page as it is; anything else has to be a ReportTypesMapVO or
        // the cast fails.
        ReportTypesMapVO rtypes = (ReportTypesMapVO) data;
        if (rtypes != null) {
            // Clearing the cache, selection and current category makes the new data be rebuilt and
            // lets the selection listener run again for the new model.
            allReports = null;
            selectedReportId = null;
            currentCategory = null;
            reportsByCategory.clear();

            DefaultListModel model = new DefaultListModel();
            // The "All" group item is always at index 0.
            model.addElement(new CategoryItem(Msg.getMsg("all"), true));

            Map<String, ArrayList<ReportTypeVO>> map = rtypes.getReportTypesMap();
            // The blank templates live in a category of their own, listed directly after "All",
            // with the fixed ids -1 (portrait) and -2 (landscape).
            if (getAhWizard().getConfig().isShowEmptyReportTemplates()) {
                List<ReportThumbnail> blankReport = new ArrayList<ReportThumbnail>();
                blankReport.add(createReportThumbnail(-1,
                        null, blankReportTitle, blankReportTitle));
                blankReport.add(createReportThumbnail(-2,
                        null, blankLandscapeTitle, blankLandscapeTitle));
                reportsByCategory.put(blankDirectoryTitle + "/" +
                        blankDirectoryTitle, blankReport);

                model.addElement(new CategoryItem(blankDirectoryTitle + "/" +
                        blankDirectoryTitle));
            }

            if (map != null) {
                for (Map.Entry<String, ArrayList<ReportTypeVO>> entry : map.entrySet()) {
                    String category = entry.getKey();
                    ArrayList<ReportTypeVO> reportTypes = entry.getValue();
                    List<ReportThumbnail> reports = new ArrayList<ReportThumbnail>();

                    // Titles use the default locale's display name; the plain name is kept for
                    // sorting and as the component name.
                    for (ReportTypeVO type : reportTypes) {
                        ReportThumbnail thumbnail = createReportThumbnail(type.getId(),
                                type.getThumbnail(),
                                type.getName(),
                                type.getDisplayName(Locale.getDefault()));
                        reports.add(thumbnail);
                    }

                    reportsByCategory.put(category, reports);
                    model.addElement(new CategoryItem(category));
                }
            }

            // Read before setModel, which clears the selection; the old index is then reused on
            // the new model.
            int selIndex = categoryList.getSelectedIndex();
            categoryList.setModel(model);

            // With no earlier selection, index 1 is chosen: the blank templates if shown,
            // otherwise the first category, so the grid does not open on "All".
            categoryList.setSelectedIndex(selIndex == -1 ? 1 : selIndex);

            // The category list is hidden when there is nothing to choose: no blank templates and
            // an empty or missing map.
            categoryScroll.setVisible(getAhWizard().getConfig().isShowEmptyReportTemplates() ||
                    (map != null && map.size() > 0));
        }
    }

    /*
     * Create a new thumbnail.
     */
    private ReportThumbnail createReportThumbnail(int id, byte[] thumbBytes,
                                                  String name, String displayName) {
        // Bytes from the page data become the icon; without them a bundled default is chosen by
        // id.
        Icon icon = (thumbBytes != null) ? new ImageIcon(thumbBytes) : getDefaultIcon(id);

        return new ReportThumbnail(id, name, displayName, icon);
    }

    /*
     * Lookup a default icon which is used when no thumbnail data is provided.
     */
    private Icon getDefaultIcon(int id) {
        // -1 and -2 are the blank template ids assigned in setPageData; any other id without
        // thumbnail bytes gets the generic image.
        switch (id) {
            case -1:
                return AHClientUtils.getImageIcon("empty_th.png");
            case -2:
                return AHClientUtils.getImageIcon("empty_l_th.png");
            default:
                return AHClientUtils.getImageIcon("no_th.png");
        }
    }

    /*
     * A class used to display report thumbnails.
     */
    private class ReportThumbnail extends JPanel {

        /*
         * "Official" dimensions of the thumbnail.
         */
        private int thumbnailWidth = 96;
        /**
         * Together with padding and labelHeight this sets the preferred size, 110 x 140 px.
         */
        private int thumbnailHeight = 96;

        /*
         * The distance between an image and the border.
         */
        private int padding = 7;

        /*
         * Height of the text overlay.
         */
        private int labelHeight = 30;

        private int reportId;
        private String reportName;
        private String displayTitle;
        private Icon icon;
        /**
         * Reflection image, created lazily on the first paint and then reused.
         */
        private BufferedImage preview;

        private String titleLine1;
        private String titleLine2;

        ReportThumbnail(int reportId, String reportName, String displayTitle, Icon icon) {
            this.reportId = reportId;
            this.reportName = reportName;
            // Line layout uses the trimmed title; the tooltip keeps the untrimmed one.
            this.displayTitle = displayTitle.trim();
            this.icon = icon;

            setName(reportName);
            setOpaque(false);
            setToolTipText(displayTitle);
            setBorder(normalBorder);
            addMouseListener(thumbnailMouseListener);
        }

        /**
         * Splits the title into two lines: if clipping to the width shortens it, the search steps
         * back from the clip point to the last whitespace and wraps the rest. E.g. if "Monthly
         * Sales Report" is clipped after 16 characters, the space at index 13 gives "Monthly
         * Sales" and "Report".
         */
        private void layoutTitle(int width, FontMetrics fm) {
            String line1 = AHClientUtils.clipString(displayTitle, width, fm, false);
            if (line1.length() == displayTitle.length()) {
                // string not truncated, fits into width
                titleLine1 = displayTitle;
            } else {
                for (int i = line1.length() - 1; i >= 0; i--) {
                    char c = displayTitle.charAt(i);
                    if (Character.isWhitespace(c)) {
                        // line cut off at 'word' boundary -- use for 1st line
                        titleLine1 = displayTitle.substring(0, i);

                        // check if the second line is too long
                        String line2 = displayTitle.substring(i + 1).trim();
                        // The second line is clipped again with the last flag true, so an overlong
                        // rest never goes past the width.
                        titleLine2 = AHClientUtils.clipString(line2, width, fm, true);
                        return;
                    }
                }

                // title has no whitespace
                titleLine1 = AHClientUtils.clipString(displayTitle, width, fm, true);
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            int compWidth = getWidth();
            int compHeight = getHeight();
            int width = icon.getIconWidth();
            int height = icon.getIconHeight();
            // The icon is centered horizontally and sits directly above the label area at the
            // bottom.
            int x = (compWidth - width) / 2;
            int y = getIconTop();

            // paint the icon
            icon.paintIcon(this, g, x, y);

            // create reflection image if not available yet
            if (preview == null) {
                preview = createPreviewImage(icon, labelHeight + padding);
            }

            // paint the reflection image underneath the icon
            g.drawImage(preview, x, y + height, this);

            // paint the black gradient rectangle
            ((Graphics2D) g).setPaint(new GradientPaint(x, y + height,
                    new Color(0.0f, 0.0f, 0.0f, 0.7f),
                    x, y + height + labelHeight + padding,
                    new Color(0.0f, 0.0f, 0.0f, 1.0f)));
            // The gradient runs from 70% to full black over 37 px (labelHeight + padding), fading
            // the reflection so white text can be read.
            g.fillRect(x, y + height, width, labelHeight + padding);

            // paint the border
            getBorder().paintBorder(this, g, x - padding, y - padding,
                    width + 2 * padding, height + 2 * padding);

            // paint the title in white
            g.setFont(new Font("Dialog", Font.PLAIN, 11));
            FontMetrics fm = getFontMetrics(g.getFont());
            g.setColor(Color.WHITE);

            // The line split is computed once, from the width at the first paint, and reused after
            // that.
            if (titleLine1 == null) {
                layoutTitle(compWidth, fm);
            }
            if (titleLine1 != null) {
                // Baselines 20 px and 6 px above the bottom place both lines inside the 30 px
                // label area.
                g.drawString(titleLine1, (compWidth - fm.stringWidth(titleLine1)) / 2,
                        compHeight - 20);
            }
            if (titleLine2 != null) {
                g.drawString(titleLine2, (compWidth - fm.stringWidth(titleLine2)) / 2,
                        compHeight - 6);
            }
        }

        private int getIconTop() {
            // With the preferred height of 140 and a 96 px icon, this is 140 - 30 - 7 - 96 = 7,
            // the same as the padding.
            return getHeight() - labelHeight - padding - icon.getIconHeight();
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(thumbnailWidth + 2 * padding,
                    thumbnailHeight + 2 * padding + labelHeight);
        }

        /**
         * Do not paint a regular border.
         */
        @Override
        protected void paintBorder(Graphics g) {
        }

        /*
         * Create the image for displaying a report thumbnail's reflection.
         */
        private BufferedImage createPreviewImage(Icon icon, int height) {
            // Draws the icon into an image of the same size with a vertical flip, translating by
            // the height and scaling y by -1, so the icon's bottom rows land at the image's top.
            int width = icon.getIconWidth();
            int actualHeight = icon.getIconHeight();
            BufferedImage bi = new BufferedImage(width, actualHeight, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2d = bi.createGraphics();

            // transform the graphics object
            g2d.translate(0, actualHeight);
            g2d.scale(1.0d, -1.0d);

            // paint the image
            this.icon.paintIcon(this, g2d, 0, 0);

            g2d.dispose();

            // Keeps only the top rows of the flipped image (37 px from paintComponent), which is
            // the mirrored bottom edge of the icon. getSubimage throws when this is taller than
            // the icon.
            return bi.getSubimage(0, 0, width, height);
        }
    }

    /**
     * Requests focus so arrow keys keep working, and does nothing more if the id is already
     * selected. displayCurrent moves the category list to the category holding the report;
     * notifyListeners fires PROP_USER_DATA_CHANGE.
     */
    private void selectReport(Integer id, boolean displayCurrent,
                              boolean notifyListeners) {
        thumbnailPanel.requestFocusInWindow();
        if (selectedReportId == null || !selectedReportId.equals(id)) {
            ReportThumbnail selection = null;

            selectedReportId = id;
            // Borders are reset on every known thumbnail, shown or not, so no other category keeps
            // an old highlight.
            for (ReportThumbnail report : getAllReports()) {
                boolean selected = isSelectedReport(report);
                report.setBorder(selected ? selectedBorder : normalBorder);

                if (selected) {
                    selection = report;
                }
            }

            if (displayCurrent && selection != null) {
                // find current report in model and update
                // selected list value
                for (Map.Entry<String, List<ReportThumbnail>> entry : reportsByCategory.entrySet()) {
                    // Matches by the thumbnail instance, so only categories whose list holds that
                    // exact component count.
                    if (entry.getValue().contains(selection)) {
                        ListModel model = categoryList.getModel();

                        // search for matching item
                        for (int i = 0; i < model.getSize(); i++) {
                            CategoryItem item = (CategoryItem) model.getElementAt(i);
                            if (item.path.equals(entry.getKey())) {
                                // select item and trigger reload of right panel
                                if (i != categoryList.getSelectedIndex()) {
                                    // showCategory runs first and sets currentCategory, so the
                                    // list selection listener that setSelectedIndex triggers sees
                                    // no change and does not rebuild the grid a second time.
                                    showCategory(i);
                                    categoryList.setSelectedIndex(i);
                                }
                                break;
                            }
                        }
                    }
                }
            }

            if (notifyListeners) {
                firePropertyChange("PROP_USER_DATA_CHANGE",
                        getPageType(), getUserChoices());
            }
        }
    }

    /**
     * Fills the grid for the category at the given list index, like the list selection listener,
     * but leaves the lists in their present order and skips doLayout. A negative index, or the
     * category already shown, returns early.
     */
    private void showCategory(int index) {
        if (index < 0) {
            return;
        }

        CategoryItem selCategory
                = (CategoryItem) categoryList.getModel().getElementAt(index);

        // selection changed?
        if (selCategory == null || selCategory.equals(currentCategory)) {
            return;
        }
        currentCategory = selCategory;

        List<ReportThumbnail> reports = null;
        if (selCategory.isGroup) {
            reports = getAllReports();
        } else {
            reports = reportsByCategory.get(selCategory.path);
        }

        thumbnailPanel.removeAll();

        for (ReportThumbnail report : reports) {
            if (selCategory.isGroup && AHConstants.LayoutType.getType(report.reportId) ==
                    AHConstants.LayoutType.HISTORY) {
                // don't display history reports in the "All" category
                continue;
            }

            thumbnailPanel.add(report);
        }
        thumbnailPanel.revalidate();
        thumbnailPanel.repaint();
    }

    /**
     * Merges every category list once and sorts the result with the stored-report order; it stays
     * cached until setPageData sets allReports back to null.
     */
    private List<ReportThumbnail> getAllReports() {
        if (allReports == null) {
            allReports = new ArrayList<ReportThumbnail>();
            for (List<ReportThumbnail> report : reportsByCategory.values()) {
                for (ReportThumbnail reportThumb : report) {
                    allReports.add(reportThumb);
                }
            }

            // sort, ensure negative ids come first
            Collections.sort(allReports, storedReportComparator);
        }
        return allReports;
    }

    private boolean isSelectedReport(ReportThumbnail report) {
        // Boxing the thumbnail id lets equals be false when no report is selected (null), without
        // a separate null check.
        return Integer.valueOf(report.reportId).equals(selectedReportId);
    }

    private MouseAdapter createThumbnailMouseListener() {
        return new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                // Only the first press of a click selects; the second press of a double click does
                // not.
                if (me.getClickCount() < 2) {
                    ReportThumbnail sourceReport = (ReportThumbnail) me.getSource();
                    // Selects without notifying; the matching release below fires
                    // PROP_USER_DATA_CHANGE.
                    selectReport(sourceReport.reportId, false, false);
                    firePageChanged();
                }
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                if (me.getClickCount() < 2) {
                    firePropertyChange("PROP_USER_DATA_CHANGE",
                            getPageType(), getUserChoices());
                }
            }

            @Override
            public void mouseEntered(MouseEvent me) {
                ReportThumbnail sourceReport = (ReportThumbnail) me.getSource();
                // The selected thumbnail keeps its selection border while hovered and after the
                // mouse leaves.
                if (!isSelectedReport(sourceReport)) {
                    sourceReport.setBorder(hoverBorder);
                }
            }

            @Override
            public void mouseExited(MouseEvent me) {
                ReportThumbnail sourceReport = (ReportThumbnail) me.getSource();
                if (!isSelectedReport(sourceReport)) {
                    sourceReport.setBorder(normalBorder);
                }
            }

            @Override
            public void mouseClicked(MouseEvent me) {
                // move forward on double click
                if (me.getClickCount() > 1) {
                    // A double click enables the finish button and then sends ACTION_NEXT to the
                    // wizard with the thumbnail as event source, moving past this page.
                    getAhWizard().getButtonBar().getButton("ACTION_FINISH").setEnabled(true);
                    getAhWizard().actionPerformed(new ActionEvent(me.getSource(),
                            me.getID(), "ACTION_NEXT"));
                }
            }
        };
    }

    /**
     * Returns the display title of the selected report.
     *
     * @return the display title, or null if no report is selected
     */
    public String getSelectedReportName() {
        // Only the cached all-reports list is searched, so null is returned until getAllReports
        // has built it after new data.
        if (selectedReportId != null && allReports != null) {
            for (ReportThumbnail t : allReports) {
                if (t.reportId == selectedReportId) {
                    return t.displayTitle;
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserChoices(VO data) {
        if (data != null) {
            // Taken as a NumberVO; only the int value is kept.
            Integer id = ((NumberVO) data).getNumber().intValue();

            if (!id.equals(selectedReportId)) {
                // displayCurrent is true, so the category list moves to the category that holds
                // the report chosen from outside.
                selectReport(id, true, true);
            }
        } else {
            // deselect all
            selectedReportId = null;

            // Picks the default category first; if the selection listener already showed it,
            // showCategory returns early on the equals check.
            selectDefaultCategory();
            showCategory(categoryList.getSelectedIndex());
        }
    }

    /**
     * Chooses the first item with depth > 0 (the first nested category), falling back to index 0
     * ("All") when every item is top-level; an empty list is left alone.
     */
    private void selectDefaultCategory() {
        int defaultIndex = -1;
        ListModel model = categoryList.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            CategoryItem item = (CategoryItem) model.getElementAt(i);
            if (item.getDepth() > 0) {
                defaultIndex = i;
                break;
            }
        }

        if (defaultIndex == -1 && model.getSize() > 0) {
            defaultIndex = 0;
        }

        if (defaultIndex != -1) {
            // Clearing first means that re-selecting the same index still fires a selection event.
            categoryList.getSelectionModel().clearSelection();
            categoryList.getSelectionModel().addSelectionInterval(defaultIndex, defaultIndex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VO getUserChoices() {
        // Null means nothing is chosen; otherwise the id is wrapped in a new NumberVO.
        return (selectedReportId == null) ? null :
                new NumberVO(selectedReportId);
    }

    private class HighlightBorder extends AbstractBorder {

        private int padding = 7;
        private boolean highlighted;

        public HighlightBorder(boolean highlighted) {
            this.highlighted = highlighted;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            g.setColor(accentColor);
            g.drawRect(x, y, w - 1, h - 1);

            if (highlighted) {
                g.setColor(darkGray);
                int width = 5;
                // For w = 110 this draws drawRect(x + 6, y + 6, 97, 97), the same spot as
                // normalBorder's line, so hovering adds only the outer accent frame.
                g.drawRect(x + 1 + width, y + 1 + width, w - 3 - 2 * width, h - 3 - 2 * width);
            } else {
                g.setColor(Color.WHITE);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);

                g.setColor(accentColor);

                // Rings at insets 2 to 5 are accent colored; the ring at inset 6 is gray, again
                // matching normalBorder's line.
                for (int i = 1; i <= 5; i++) {
                    if (i == 5) {
                        g.setColor(darkGray);
                    }
                    g.drawRect(x + 1 + i, y + 1 + i, w - 3 - 2 * i, h - 3 - 2 * i);
                }
            }
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return new Insets(padding, padding, padding, padding);
        }

        @Override
        public Insets getBorderInsets(Component c, Insets resultInsets) {
            resultInsets.top = resultInsets.bottom = resultInsets.left =
                    resultInsets.right = padding;
            return resultInsets;
        }
    }

    /**
     * A wrapping layout whose preferred panel size is 100 x variable height.
     * The panel's enclosing JScrollPane will therefore never display a horizontal
     * scrollbar as the width of the panel will change as necessary while the
     * height is computed to fit the contents.
     */
    private static class WrapLayout implements LayoutManager {

        private int hgap;
        private int vgap;
        private int totalHeight;
        private boolean fillLines = true;

        /**
         * Creates a new wrap layout manager with the indicated horizontal and
         * vertical gaps.
         *
         * @param hgap the horizontal gap between components.
         * @param vgap the vertical gap between components.
         */
        public WrapLayout(int hgap, int vgap) {
            this(hgap, vgap, true);
        }

        /**
         * Creates a new wrap layout manager with the indicated horizontal and
         * vertical gaps.
         *
         * @param hgap  the horizontal gap between components.
         * @param vgap  the vertical gap between components.
         * @param fill  whether or not lines should be filled anywhere between
         *              first and last component
         */
        public WrapLayout(int hgap, int vgap, boolean fill) {
            this.hgap = hgap;
            this.vgap = vgap;
            this.fillLines = fill;
        }

        @Override
        public void addLayoutComponent(String string, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension minimumLayoutSize(Container target) {
            // Minimum and preferred sizes are the same single-row size.
            return preferredLayoutSize(target);
        }

        @Override
        public Dimension preferredLayoutSize(Container target) {
            Dimension rc = null;
            // Holds the AWT tree lock, as layout managers do, so the component list cannot change
            // during the count.
            synchronized (target.getTreeLock()) {
                rc = new Dimension(0, 0);

                int nmembers = target.getComponentCount();
                boolean firstVisibleComponent = true;

                for (int i = 0; i < nmembers; i++) {
                    Component m = target.getComponent(i);

                    if (m.isVisible()) {
                        Dimension d = m.getPreferredSize();
                        rc.height = Math.max(rc.height, d.height);

                        if (firstVisibleComponent) {
                            firstVisibleComponent = false;
                        } else {
                            rc.width += hgap;
                        }

                        rc.width += d.width;
                    }
                }

                Insets insets = target.getInsets();
                rc.width += insets.left + insets.right + hgap * 2;
                rc.height += insets.top + insets.bottom + vgap * 2;
            }

            return rc;
        }

        @Override
        public void layoutContainer(Container target) {
            synchronized (target.getTreeLock()) {
                Insets insets = target.getInsets();
                // Width available for a row once insets and one hgap on each side are removed.
                int maxWidth = target.getWidth() - (insets.left + insets.right + hgap * 2);
                int nmembers = target.getComponentCount();

                int rowWidth = 0;
                int rowHeight = 0;
                int rowStart = 0;
                int x = insets.left + hgap;
                int y = insets.top + vgap;
                int lineGap = 0;

                for (int i = 0; i < nmembers; i++) {
                    Component m = target.getComponent(i);

                    if (m.isVisible()) {
                        Dimension d = m.getPreferredSize();
                        m.setSize(d.width, d.height);

                        // Starts a new row when the next component plus its gap would pass
                        // maxWidth; the first component of a row is always placed, even if it is
                        // wider.
                        if ((rowWidth != 0) && (rowWidth + d.width + hgap > maxWidth)) {
                            // the gap is determined from the first row
                            // so that it fits the screen width
                            if (rowStart == 0 && i > 1) {
                                // Only the end of the first row sets the spread gap: the unused
                                // width is split over its gaps. E.g. maxWidth 500 with four 110 px
                                // thumbnails and hgap 10 uses 470, so lineGap = 30 / 3 = 10.
                                lineGap = (maxWidth - rowWidth) / (i - 1);
                            }

                            // layout this row and reset
                            layoutRow(target, x, y, (maxWidth - rowWidth), rowHeight,
                                    rowStart, i, lineGap);

                            rowWidth = d.width;
                            y += vgap + rowHeight;
                            rowHeight = d.height;
                            rowStart = i;
                        } else {
                            if (rowWidth > 0) {
                                rowWidth += hgap;
                            }
                            rowWidth += d.width;
                            rowHeight = Math.max(rowHeight, d.height);
                        }
                    }
                }

                // Places the last row with the same lineGap, so its columns line up with the first
                // row.
                layoutRow(target, x, y, (maxWidth - rowWidth), rowHeight,
                        rowStart, nmembers, lineGap);
                // Bottom of the last row plus one vgap; getPanelPreferredSize returns this as the
                // height.
                totalHeight = y + rowHeight + vgap;
            }
        }

        /**
         * Places components rowStart to rowEnd-1 at the bottom of the row. In fill mode each one
         * after the first moves by lineGap: with the numbers above, the x positions are 0, 130,
         * 260 and 390, so the row ends at 500.
         */
        private void layoutRow(Container target, int x, int y, int freeSpace,
                               int rowHeight, int rowStart, int rowEnd, int lineGap) {
            synchronized (target.getTreeLock()) {
                // place components in jam between first and last
                if (fillLines) {
                    for (int i = rowStart; i < rowEnd; i++) {
                        Component m = target.getComponent(i);

                        if (m.isVisible()) {
                            int currLineGap = i == rowStart ? 0 : lineGap;

                            // y + (rowHeight - height) aligns shorter components to the bottom of
                            // the row.
                            m.setLocation(x + currLineGap, y + (rowHeight - m.getHeight()));
                            x += m.getWidth() + hgap + currLineGap;
                        }
                    }
                } // place components between first and last, spread them out if possible
                else {
                    int nmembers = target.getComponentCount();
                    int extraGap = 0;

                    // if more components in collection, determine extra gap
                    if (nmembers != rowEnd && rowEnd - rowStart != 1) {
                        extraGap = freeSpace / (rowEnd - rowStart - 1);

                        // make sure there's gap
                        if (freeSpace > 0 && extraGap == 0) {
                            extraGap = 1;
                        }
                    }

                    // layout components between first and last
                    int currLineGap = 0;
                    for (int i = rowStart; i < rowEnd; i++) {
                        Component m = target.getComponent(i);

                        if (m.isVisible()) {
                            currLineGap = i == rowStart ? 0 : extraGap;

                            // allow component to be filler to take up space before last component
                            if (extraGap != 0 && i == (rowEnd - 1)) {
                                // When spreading, the last component moves right by the remaining
                                // free space, so it ends at the row's right edge.
                                m.setLocation(x + freeSpace, y + (rowHeight - m.getHeight()));
                            } else {
                                m.setLocation(x + currLineGap, y + (rowHeight - m.getHeight()));
                                freeSpace -= currLineGap;

                                // reached end of free space
                                if (freeSpace <= 0) {
                                    extraGap = 0;
                                }
                            }

                            x += m.getWidth() + hgap + currLineGap;
                        }
                    }
                }
            }
        }

        public Dimension getPanelPreferredSize(Container panel) {
            // Returns 0 height until the first layoutContainer has run.
            return new Dimension(100, totalHeight);
        }

    }

    /**
     * Switcher entry for one request handler. Every entry returns the same category scroll pane,
     * and activating a different entry changes the handler and restarts the wizard.
     */
    private class HandlerCategory implements PageSwitcherPanel.PageEntry {

        private final IRequestHandler handler;

        public HandlerCategory(IRequestHandler handler) {
            this.handler = handler;
        }

        @Override
        public JComponent getComponent() {
            return categoryScroll;
        }

        @Override
        public String getLabel() {
            String label = handler.getName();
            if (label != null && label.indexOf("://") >= 0) {
                label = label.substring(label.indexOf("://") + 3);
            }
            return label;
        }

        @Override
        public void activate() {
            // Activating the handler that is already in use is a no-op, so data already loaded is
            // kept.
            if (config.getReqHandler() != handler) {
                // The old categories and thumbnails are cleared before the restart, so nothing
                // from the previous handler can be chosen.
                if (categoryList.getModel() instanceof DefaultListModel) {
                    ((DefaultListModel) categoryList.getModel()).clear();
                }

                thumbnailPanel.removeAll();
                thumbnailPanel.repaint();

                // Switches the handler and restarts the wizard, which skips the restart when no
                // wizard is set.
                config.setActiveHandler(handler);
                if (getAhWizard() != null) {
                    getAhWizard().startWizard();
                }
            }
        }

        @Override
        public String getGroupKey() {
            // Groups switcher entries into remote repositories and local sources.
            return handler.isRemote() ? Msg.getMsg("Repositories") : Msg.getMsg("LocalGroup");
        }
    }
}
