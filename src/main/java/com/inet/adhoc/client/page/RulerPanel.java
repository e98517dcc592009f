package com.inet.adhoc.client.page;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.LayoutVO;
import com.inet.adhoc.client.AHClientUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Line2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Ruler drawn above the PageTable. Each marker is the boundary between two adjacent fields, so n
 * markers separate n+1 fields. Marker positions are kept in unscaled layout units (twips / 15) and
 * multiplied by scale only when drawn. Nothing is painted below a scale of 0.25.
 */
public class RulerPanel extends JPanel {

    private Color backgroundColor = new Color(0xff, 0xff, 0xE1, 180);
    private Stroke dashStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{5,
            5}, 0f);

    private ImageIcon markerIcon = AHClientUtils.getImageIcon("marker.gif");
    private ImageIcon markerOverIcon = AHClientUtils.getImageIcon("marker_over.gif");
    /**
     * Must stay below markerIcon because field initializers run in textual order.
     */
    private final int markerIconWidth = markerIcon.getIconWidth();

    private LayoutVO pageLayout = new LayoutVO();
    private List<RulerMarker> markers = new ArrayList<RulerMarker>();
    private RulerMarker hoveredMarker;
    private PageTable table;

    private int hoveredRow = -1;
    private int highlightTop = 0; // the top of the highlighted area, 0 for no highlighting
    private int highlightHeight = 0; // the height of the highlighted area, in pixels, 0 for no highlighting
    private float scale = 1;
    private NumberFormat decimalFormat = new DecimalFormat("0.0");

    private JPanel glassPane = new JPanel() {
        {
            setOpaque(false);
        }

        @Override
        public boolean contains(int x, int y) {
            // Never reports a hit, so mouse events pass through to the components beneath the
            // glass pane.
            return false;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (hoveredMarker != null && scale >= 0.25) {
                Rectangle rBounds = hoveredMarker.getBounds();
                // The copy with y = 0 gives the ruler's top in glass-pane coordinates, which the
                // measurement box and highlight are offset from. rBounds keeps ruler coordinates
                // for computing the values.
                Rectangle rBounds2 = rBounds.getBounds();
                rBounds2.y = 0;
                Rectangle bounds = SwingUtilities.convertRectangle(RulerPanel.this, rBounds2, this);
                paintMeasurement(g, bounds, rBounds);
                paintHighlight(g, bounds);
            }
        }
    };

    /**
     * Creates a new {@link com.inet.adhoc.client.page.RulerPanel}.
     * 
     * @param table
     *            the page table to which this ruler belongs to
     */
    public RulerPanel(PageTable table) {
        this.table = table;
        installListeners();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // register a glass panel instance for painting the object dimensions
        getRootPane().setGlassPane(glassPane);
        // Glass panes start hidden. This one must be visible, or paintComponent never runs.
        glassPane.setVisible(true);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // The pane stays installed on the root pane and is only hidden.
        glassPane.setVisible(false);
    }

    protected void installListeners() {
        addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // check all markers to see if one contains the given point
                for (RulerMarker marker : markers) {
                    if (marker.containsPoint(e.getPoint())) {
                        // store found marker
                        hoveredMarker = marker;
                        // Remembers where inside the marker the press landed, so dragging keeps
                        // that point under the cursor instead of jumping the marker's left edge to
                        // it.
                        hoveredMarker.dragOffset = e.getX() - hoveredMarker.getX();
                        break;
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // A release over the same marker keeps it hovered so its measurement stays
                // visible.
                if (hoveredMarker != null && !hoveredMarker.containsPoint(e.getPoint())) {
                    // reset the hovered marker
                    hoveredMarker = null;
                    repaintGlassPane();
                }

            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Modifiers of 0 mean no button is held. Leaving the ruler mid-drag therefore
                // keeps the dragged marker active.
                if (e.getModifiers() == 0) {
                    // reset the hovered marker
                    hoveredMarker = null;
                    repaintGlassPane();
                }
            }

        });

        addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseDragged(MouseEvent e) {
                // A move that would make a field narrower than the minimum is rejected outright;
                // the marker does not snap to the limit.
                if (hoveredMarker != null && hoveredMarker.canMoveTo(e.getX() - hoveredMarker.dragOffset)) {
                    hoveredMarker.setPosition(e.getX() - hoveredMarker.dragOffset);
                    
                    // if the last marker overflows, try to pull the overflowing markers back to the left
                    if (hasOverflowingMarker()) {
                        // Only the first overflowing marker after index 0 is handled, because of
                        // the break below. The shift happens only if the gap to its left neighbour
                        // can give up both required widths.
                        for (int i = 0; i < markers.size(); i++) {
                            RulerMarker marker = markers.get(i);
                            if (i > 0 && marker.isOverflowing()) {
                                RulerMarker markerPrev = markers.get(i - 1);
                                if (marker.position - markerPrev.position >= (marker.getRequiredWidth() + markerPrev
                                        .getRequiredWidth())) {
                                    // shift this and all following markers to the left
                                    for (int j = i; j < markers.size(); j++) {
                                        RulerMarker markerTmp = markers.get(j);
                                        markerTmp.position = markerTmp.position - marker.getRequiredWidth();
                                    }
                                }
                                break;
                            }
                        }

                    }

                    
                    // repaint the entire glass pane
                    repaintGlassPane();

                    // Old and new values differ, so the event is always delivered.
                    firePropertyChange("PROPERTY_RULER_CHANGED_BY_USER", true, false);
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // update the hovered marker
                RulerMarker marker = markerAt(e.getPoint());
                if (hoveredMarker != marker) {
                    hoveredMarker = marker;
                    repaintGlassPane();
                }
            }

        });
        this.table.addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {
                // update the hovered rowIndex
                int row = RulerPanel.this.table.rowAtPoint(e.getPoint());
                if (hoveredRow != row) {
                    hoveredRow = row;
                    repaintGlassPane();
                }
            }

        });
        this.table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseExited(MouseEvent e) {
                // reset the hovered rowIndex
                hoveredRow = -1;
                repaintGlassPane();
            }

        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (scale >= 0.25) {
            paintScale(g);
            paintHoverIndicator(g);
            paintMarkers(g);
            paintFieldNames(g);
        }
    }

    protected void repaintGlassPane() {
        glassPane.repaint();
    }

    protected void paintHoverIndicator(Graphics g) {
        // Row indexes run 0..markers.size(). A row equal to markers.size() is the last field,
        // which has no marker on its right.
        if (table.getRowCount() > 0 && !hasOverflowingMarker() && hoveredRow != -1 && hoveredRow <= markers.size()) {
            int start = toLayoutUnits(pageLayout.getLeftMargin() + pageLayout.getLeftGap());
            int end = toLayoutUnits(pageLayout.getPageWidth() - pageLayout.getRightMargin() - pageLayout.getLeftGap());

            int x = start;
            int width = 0;

            if (hoveredRow > 0) {
                // get the end of the marker left to the current one
                Rectangle bounds1 = markers.get(hoveredRow - 1).getBounds();
                x = bounds1.x + bounds1.width;
            }
            if (hoveredRow >= markers.size()) {
                // this is the last field, so use the end of the page for the highlight end
                width = end - x;
            }
            else {
                // get the start of the current marker
                Rectangle bounds2 = markers.get(hoveredRow).getBounds();
                width = bounds2.x - x;
            }

            // fill the rectangle
            g.setColor(Color.BLUE);
            // A 2-pixel bar over y 19..20, straddling the baseline at y 20.
            g.fillRect(x, 19, width, 2);
        }
    }

    protected void paintScale(Graphics g) {
        // check locale: we will use inches in the US/Canada and mm everywhere else
        boolean useInches = usesInches();
        int endOfPage = toLayoutUnits(pageLayout.getPageWidth());
        boolean overflowing = hasOverflowingMarker();

        // first the margins
        g.setColor(java.awt.Color.LIGHT_GRAY);
        // Margins are shaded including the left gap, matching where fields start and end.
        g.fillRect(0, 20, toLayoutUnits(pageLayout.getLeftMargin() + pageLayout.getLeftGap()), 10);
        // minus left gap
        g.fillRect(endOfPage - toLayoutUnits(pageLayout.getRightMargin() + pageLayout.getLeftGap()), 20, toLayoutUnits(pageLayout.getRightMargin()
                + pageLayout.getLeftGap()) + 1, 10);

        // then the scale
        Font font = g.getFont();
        int fontSize = font.getSize();
        Font smallFont = font.deriveFont((float)(fontSize - 1));
        g.setFont(smallFont);
        g.setColor(overflowing ? Color.RED : Color.GRAY);

        // fill the baseline with a big line
        g.drawLine(/* x */0, /* y */20, /* x2 */endOfPage, /* y2 */20);
        // the label
        g.setColor(table.getRowCount() > 0 ? Color.BLACK : Color.GRAY);
        g.drawString(useInches ? "inch" : "mm", /* x */0, /* y */10);

        // the scale markings
        int numberOfMarkings = 0;
        int interval = useInches ? 1 : 5;

        // Steps run in scaled units. In mm at scale 0.5, the step is 2.5 and every 10th mark is
        // long, so labels fall at x = 25 * 3.779 and read round(25 / 0.5) = 50.
        for (float value = 0; value < (useInches ? toInches(endOfPage) : toMillimeters(endOfPage)); value += (interval * scale), numberOfMarkings++) {
            // In inches every mark is long and labelled; in mm only every 10th (50 mm).
            boolean longMark = numberOfMarkings % (useInches ? 1 : 10) == 0;
            g.setColor(overflowing ? Color.RED : Color.GRAY);
            float x = (value * (useInches ? 96f : 3.779f)); // 1 inch = 96 pixel, 3.779 pixel = 1mm
            // draw the line on the Graphics2D to allow float coordinates
            ((Graphics2D)g).draw(new Line2D.Float(/* x */x, /* y */20, x, /* y2 */(20 - (longMark ? 8 : 4))));
            if (longMark && value != 0) {
                if (table.getRowCount() > 0) {
                    // draw labels in blue, when the table has at least one row
                    g.setColor(overflowing ? Color.RED : Color.BLUE);
                }                
                String label = String.valueOf(Math.round(value / scale));
                int width = g.getFontMetrics().stringWidth(label);
                g.drawString(label, Math.round(x) - width / 2, /* y */10);
            }
        }

        // finish with a line at the right border
        g.setColor(overflowing ? Color.RED : Color.GRAY);
        g.drawLine(/* x */endOfPage, /* y */20, /* x2 */endOfPage, /* y2 */12);
    }

    protected void paintMarkers(Graphics g) {
        for (RulerMarker marker : markers) {
            marker.paint(g);
        }
    }

    protected void paintFieldNames(Graphics g) {
        Font oldFont = g.getFont();
        Font smallFont = oldFont.deriveFont(/* newSize */10f);
        g.setFont(smallFont);
        g.setColor(Color.BLACK);

        PageTableModel model = table.getPageModel();
        int fieldCount = model.getRowCount();
        int markersCount = markers.size();
        int fieldStart = toLayoutUnits(pageLayout.getLeftMargin() + pageLayout.getLeftGap());
        // The last start point that still leaves a minimum-width field. Once a field reaches it,
        // that field takes the rest of the row and no further names are drawn.
        int fieldClip = toLayoutUnits(pageLayout.getPageWidth() - pageLayout.getRightMargin() - 2
                * pageLayout.getLeftGap() - pageLayout.getMinWidth());
        int start = fieldStart;
        int end = fieldClip;

        // -- compute the area where the text should be painted
        for (int i = 0; i < fieldCount; i++) {
            FieldVO field = (FieldVO)model.getValueAt(i, 0);
            String displayName = field.getDisplayName(/* longForm */true);

            if (i > 0) {
                Rectangle bounds1 = markers.get(i - 1).getBounds();
                start = bounds1.x + bounds1.width;
            }

            if (i < markersCount) {
                Rectangle bounds2 = markers.get(i).getBounds();
                end = bounds2.x;
            }
            else {
                end = fieldClip;
            }

            if (end >= fieldClip) {
                // get the end of the page
                end = toLayoutUnits(pageLayout.getPageWidth() - pageLayout.getRightMargin() - pageLayout.getLeftGap());
                // paint the text
                drawClippedText(displayName, start, end, g);
                break;
            }

            // -- actually paint the text
            drawClippedText(displayName, start, end, g);
        }

        g.setFont(oldFont);
    }

    private void drawClippedText(String text, int start, int end, Graphics g) {
        // if the text is too wide to fit into the area, cut it
        String clippedtext = AHClientUtils.clipString(text, end - start, g.getFontMetrics(), true);
        int width = SwingUtilities.computeStringWidth(g.getFontMetrics(), clippedtext);
        // center the text in the area
        int xPos = start + (end - start - width) / 2;
        // and place it below the ruler
        g.drawString(clippedtext, xPos, 30);
    }

    protected void paintMeasurement(Graphics g, Rectangle bounds, Rectangle markerBounds) {
        // check locale: we will use inches in the US/Canada and mm everywhere else
        boolean useInches = usesInches();

        // the values are computed from the original marker bounds
        String info = null;
        // Width is nonzero only when gaps exist. The box then shows both edges of the gap area;
        // otherwise it shows the single marker position.
        if (bounds.width != 0) {
            float start =
                (useInches ? toInches(markerBounds.x) / scale : toMillimeters(markerBounds.x)/ scale);
            float end =
                (useInches ? toInches(markerBounds.x + markerBounds.width) / scale : toMillimeters(markerBounds.x
                        + markerBounds.width) / scale);
            info =
                (useInches ? decimalFormat.format(start) + " - " + decimalFormat.format(end) : String
                        .valueOf(Math.round(start)) + " - " + String.valueOf(Math.round(end)));
        }
        else {
            // draw only the value for the currently hovered marker
            float value =
                (useInches ? toInches(markerBounds.x + markerBounds.width / 2) / scale : toMillimeters(markerBounds.x
                        + markerBounds.width / 2)/ scale);
            info = (useInches ? decimalFormat.format(value) : String.valueOf(Math.round(value)));
        }
        info = info + String.format(" (%1$1s)", useInches ? "inch" : "mm");
        int width = g.getFontMetrics().stringWidth(info);

        // The box sits 20 px right of the marker and 35 px below the ruler's top.
        Rectangle r = new Rectangle(bounds.x + bounds.width + 20, bounds.y + 35, width + 10, 18);

        // draw measurement box
        g.setColor(backgroundColor);
        g.fillRect(r.x, r.y, r.width, r.height);

        g.setColor(Color.DARK_GRAY);
        g.drawRect(r.x, r.y, r.width, r.height - 1);

        g.setColor(Color.BLACK);
        g.drawString(info, r.x + 5, r.y + r.height - 5);
    }

    protected void paintHighlight(Graphics g, Rectangle bounds) {
        // Top 0 means no highlight. Height must exceed 2 because each line is inset by 2 at both
        // ends.
        if (highlightTop > 0 && highlightHeight > 2) {
            Graphics2D g2d = (Graphics2D)g;
            Stroke oldStroke = g2d.getStroke();
            g2d.setStroke(dashStroke);
            g2d.setColor(java.awt.Color.BLACK);
            if (bounds.width != 0) {
                g2d.drawLine(bounds.x, bounds.y + highlightTop + 2, bounds.x, bounds.y + highlightTop + highlightHeight
                        - 2);
                g2d.drawLine(bounds.x + bounds.width, bounds.y + highlightTop + 2, bounds.x + bounds.width,
                        bounds.y + highlightTop + highlightHeight - 2);
            }
            else {
                // draw a single line for the currently hovered marker
                g2d.drawLine(bounds.x + bounds.width / 2, bounds.y + highlightTop + 2, bounds.x + bounds.width / 2,
                        bounds.y + highlightTop + highlightHeight - 2);
            }

            g2d.setStroke(oldStroke);
        }
    }

    private RulerMarker markerAt(Point point) {
        for (RulerMarker marker : markers) {
            if (marker.containsPoint(point)) {
                return marker;
            }
        }
        return null;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setHighlightTop(int highlightTop) {
        this.highlightTop = highlightTop;
    }

    public void setHighlightHeight(int highlightHeight) {
        this.highlightHeight = highlightHeight;
    }

    public int getHighlightHeight() {
        return highlightHeight;
    }

    // ----- support for PageTable's actions

    public void insertMarker(int columnIndex, int columnCount) {
        if (columnCount < 1) {
            // nothing to insert
            return;
        }
        // With no markers the column index is ignored and the single marker goes to mid-page.
        if (markers.size() == 0) {
            addMarkerAt(0);
        }
        else {
            addMarkerAt(columnIndex);
        }

        repaintGlassPane();
    }

    private void addMarkerAt(int index) {
        if (markers.size() == 0) {
            // insert in the middle
            markers.add(new RulerMarker(toLayoutUnits(pageLayout.getPageWidth()) / 2));
            return;
        }
        // Field widths, in scaled twips, from the left margin through each marker to the right
        // margin.
        List<Integer> list = new ArrayList<Integer>();
        int lastPosition = pageLayout.getLeftMargin();
        for (RulerMarker marker : markers) {
            // add the width of the current field
            list.add(new Integer(toTwips(marker.getX()) - lastPosition));
            lastPosition = toTwips(marker.getX());
        }
        // add the width of the last field
        list.add(new Integer(pageLayout.getPageWidth() - pageLayout.getRightMargin() - lastPosition));

        int totalWidth = pageLayout.getPageWidth() - pageLayout.getRightMargin() - pageLayout.getLeftMargin();
        // The new field starts with an even share of the current field count. With 3 fields and
        // 9000 twips it gets 3000 before scaleWidth fits all widths into the total.
        int width = totalWidth / list.size();
        list.add(index, new Integer(width));
        // This position is replaced by the repositioning loop below.
        markers.add(index > 0 ? index - 1 : 0, new RulerMarker(
                toLayoutUnits(pageLayout.getPageWidth() - pageLayout.getRightMargin() + width)));

        List<Integer> scaledList = pageLayout.scaleWidth(list, pageLayout.getMinWidth(), totalWidth);

        // reposition the markers
        int lastTwip = pageLayout.getLeftMargin();
        // scaledList has one more entry than markers. The last field's width is what remains up to
        // the right margin.
        for (int i = 0; i < markers.size(); i++) {
            int fieldWidth = scaledList.get(i);
            lastTwip += fieldWidth;
            RulerMarker marker = markers.get(i);
            marker.setPosition(toLayoutUnits(lastTwip));
        }
    }

    public void removeMarker(int columnIndex, int columnCount) {
        // With a single column there are no markers, so nothing is removed.
        if (columnCount > 1) {
            List<Integer> list = new ArrayList<Integer>();
            int lastPosition = pageLayout.getLeftMargin();
            for (RulerMarker marker : markers) {
                // compute the width of the current field
                list.add(new Integer(toTwips(marker.getX()) - lastPosition));
                lastPosition = toTwips(marker.getX());
            }
            // add the width of the last field
            list.add(new Integer(pageLayout.getPageWidth() - pageLayout.getRightMargin() - lastPosition));
            int totalWidth = pageLayout.getPageWidth() - pageLayout.getRightMargin() - pageLayout.getLeftMargin();

            list.remove(columnIndex);
            // A removed field takes its left boundary marker with it, or the first marker for
            // column 0.
            markers.remove(columnIndex > 0 ? columnIndex - 1 : 0);

            List<Integer> scaledList = pageLayout.scaleWidth(list, pageLayout.getMinWidth(), totalWidth);

            // reposition the markers
            int lastTwip = pageLayout.getLeftMargin();
            for (int i = 0; i < markers.size(); i++) {
                int fieldWidth = scaledList.get(i);
                lastTwip += fieldWidth;
                RulerMarker marker = markers.get(i);
                marker.setPosition(toLayoutUnits(lastTwip));
            }

            repaintGlassPane();
        }
    }

    public void moveMarker(int sourceIndex, int targetIndex) {
        List<Integer> list = new ArrayList<Integer>();
        int lastPosition = pageLayout.getLeftMargin();
        for (RulerMarker marker : markers) {
            // compute the width of the current field
            int positionTwips = toTwips(marker.getX());
            list.add(Integer.valueOf(positionTwips - lastPosition));
            lastPosition = positionTwips;
        }
        // add the width of the last field
        list.add(Integer.valueOf(Math.abs(pageLayout.getPageWidth() - pageLayout.getRightMargin() - lastPosition)));

        // store the width of the selected field
        Integer width = list.remove(sourceIndex);

        if (targetIndex > sourceIndex) {
            // the target index shifts, since the source element is already removed when the target element is
            // inserted
            targetIndex = targetIndex - 1;
        }

        // move field
        list.add(targetIndex, width);

        // reposition the markers
        int lastTwip = pageLayout.getLeftMargin();
        for (int i = 0; i < markers.size(); i++) {
            RulerMarker marker = markers.get(i);
            int fieldWidth = list.get(i);
            lastTwip += fieldWidth;
            marker.setPosition(toLayoutUnits(lastTwip));
        }

        repaintGlassPane();
    }

    /**
     * Check if the last marker is overflowing.
     * 
     * @return <code>true</code> if the last marker is overflowing, <code>false</code> otherwise
     */
    public boolean hasOverflowingMarker() {
        // With markers in ascending order, the last one is the first to pass the limit.
        int count = markers.size();
        return count > 0 && markers.get(count - 1).isOverflowing();
    }

    private boolean usesInches() {
        // Uses the JVM default locale, not the component's locale.
        String country = Locale.getDefault().getCountry().toLowerCase();
        // we will use inches in the US/Canada and mm everywhere else
        return "ca".equals(country) || "us".equals(country);
    }

    public void setPageLayout(LayoutVO pageLayout) {
        // The wrapper overrides every getter to multiply by the current scale at call time. A
        // later setScale therefore changes all layout values without calling this method again.
        // The copy keeps the caller's object from being changed here.
        this.pageLayout = pageLayout == null ? new LayoutVO() : pageLayout.copy();
        // 'this.pageLayout' uses twips, the values are multiplied with the current scale
        LayoutVO scaledLayout = new LayoutVO(this.pageLayout.getPageWidth(), this.pageLayout.getLeftMargin(), this.pageLayout
                .getRightMargin(), this.pageLayout.getLeftGap(), this.pageLayout.getRightGap(),
                this.pageLayout.getMinWidth()) {

            @Override
            public int getPageWidth() {
                return Math.round(super.getPageWidth() * RulerPanel.this.scale);
            }

            @Override
            public int getLeftMargin() {
                return Math.round(super.getLeftMargin() * RulerPanel.this.scale);
            }

            @Override
            public int getRightMargin() {
                return Math.round(super.getRightMargin() * RulerPanel.this.scale);
            }

            @Override
            public int getLeftGap() {
                return Math.round(super.getLeftGap() * RulerPanel.this.scale);
            }

            @Override
            public int getRightGap() {
                return Math.round(super.getRightGap() * RulerPanel.this.scale);
            }

            @Override
            public int getMinWidth() {
                return Math.round(super.getMinWidth() * RulerPanel.this.scale);
            }
        };

        // clone list of positions
        scaledLayout.setListOfPositions((List<Integer>)((ArrayList<Integer>)this.pageLayout.getListOfPositions())
                .clone());
        this.pageLayout = scaledLayout;

        // rebuild markers
        markers.clear();
        for (Integer position : this.pageLayout.getListOfPositions()) {
            // Positions arrive in twips. Truncation drops up to 14 twips: 610 twips becomes 40
            // units, which getPageLayout returns as 600.
            markers.add(new RulerMarker(toLayoutUnits(position.intValue())));
        }

        repaintGlassPane();
    }

    public LayoutVO getPageLayout() {
        LayoutVO result = this.pageLayout.copy();
        // scale markers to the twips used by the layout, 1 layout unit represents 15 twips
        List<Integer> list = new ArrayList<Integer>();
        for (RulerMarker marker : markers) {
            // marker.position holds no scale factor, so the twips returned do not depend on the
            // current zoom.
            list.add(Integer.valueOf(toTwips(marker.position)));
        }
        result.setListOfPositions(list);
        return result;
    }

    // --- convenience methods

    /**
     * Convert twips to layout units.
     * 
     * @param twip
     *            the twips to convert
     * @return the layout units
     */
    static int toLayoutUnits(int twip) {
        // 1 layout unit represents 15 twips
        return twip / 15;
    }

    /**
     * Convert layout units to twips.
     * 
     * @param unit
     *            the layout units to convert
     * @return the twips
     */
    static int toTwips(int unit) {
        // 1 layout unit represents 15 twips
        return unit * 15;
    }

    /**
     * Takes a layout unit as a pixel. At 15 twips per unit there are 1440 / 15 = 96 units per
     * inch, and 96 / 25.4 ≈ 3.779 per mm.
     */
    static float toMillimeters(int layoutUnit) {
        // 3.779 pixel = 1mm
        return (layoutUnit / 3.779f);
    }

    static float toInches(int layoutUnit) {
        // 96 pixel = 1 inch
        return (layoutUnit / 96f);
    }

    // --- classes

    /**
     * This class represents a marker that can be displayed on the ruler and that can be dragged by the user to resize
     * the fields of the current page.
     */
    class RulerMarker {

        private int dragOffset;

        // stores the horizontal position of the marker in layout units
        private int position;

        RulerMarker(int position) {
            this.position = position;
        }

        void paint(Graphics g) {
            // Overflowing markers are not drawn. paintScale shows their state by turning the ruler
            // red.
            if (isOverflowing()) {
                return;
            }
            // check if this is the hovered object
            boolean isHovered = hoveredMarker == this;

            Rectangle r = getBounds();

            // The grey fill shows the gap area only when it is wider than the icon.
            if (r.width > markerIconWidth) {
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(r.x, r.y + 1, r.width, r.height - 1);
            }

            (isHovered ? markerOverIcon : markerIcon).paintIcon(/* device */RulerPanel.this, /* gfx */g, /* x */r.x
                    + (r.width - markerIconWidth) / 2, /* y */r.y);
        }

        boolean isOverflowing() {
            int endOfPage = toLayoutUnits(pageLayout.getPageWidth() - pageLayout.getRightMargin() - 2
                    * pageLayout.getLeftGap() - pageLayout.getMinWidth());
            return getX() > endOfPage;
        }

        boolean containsPoint(Point point) {
            return getHitBounds().contains(point);
        }

        /**
         * Get the bounds of this marker including the gaps.
         * 
         * @return the bounds
         */
        Rectangle getBounds() {
            // Occupies the strip below the baseline (y 20 to 30). The right gap of the field on
            // the left extends left of the marker, and the left gap of the next field extends
            // right.
            Rectangle r = new Rectangle(getX(), 20, 0, 10);

            // correct the bounds position and shape for the gaps
            int rightGap = toLayoutUnits(pageLayout.getRightGap());
            if (rightGap != 0) {
                r.x -= rightGap;
                r.width += rightGap;
            }
            int leftGap = toLayoutUnits(pageLayout.getLeftGap());
            if (leftGap != 0) {
                r.width += leftGap;
            }

            return r;
        }

        /**
         * Get the bounds that will be used for hit testing. The bounds will made sure to have at least the extend the
         * icons bitmap needs.
         * 
         * @return the bounds
         */
        Rectangle getHitBounds() {
            Rectangle r = getBounds();

            // let bounds enclose icon bitmap
            if (r.width < markerIconWidth) {
                // Centres the icon width on the bounds so zero-width markers stay grabbable. With
                // width 0 and icon width 9, x moves left by 4 and width becomes 9.
                r.x -= (markerIconWidth - r.width) / 2;
                r.width = markerIconWidth;
            }

            return r;
        }

        /**
         * Converts to scaled pixels. Position 200 at scale 0.5 gives x 100, and setPosition(100)
         * gives back 200. Rounding can shift an odd position by one unit.
         */
        public int getX() {
            return Math.round(position * scale);
        }

        public void setPosition(int xPos) {
            position = Math.round(xPos / scale);
        }

        /**
         * Matches by identity. Throws for a marker no longer in the list.
         */
        int getIndex() {
            for (int i = 0; i < markers.size(); i++) {
                if (markers.get(i) == this) {
                    return i;
                }
            }
            throw new IllegalStateException("index of this marker can not be determined");
        }

        public boolean canMoveTo(int newPosition) {
            int minWidth = toLayoutUnits(pageLayout.getMinWidth());
            int pageWidth = toLayoutUnits(pageLayout.getPageWidth());
            int marginLeft = toLayoutUnits(pageLayout.getLeftMargin());
            int marginRight = toLayoutUnits(pageLayout.getRightMargin());
            int gapLeft = toLayoutUnits(pageLayout.getLeftGap());
            int gapRight = toLayoutUnits(pageLayout.getRightGap());

            int index = getIndex();

            // newPosition is in scaled pixels, the same space as getX(). A marker can only move as
            // far as its neighbour allows while keeping the minimum width plus gaps.
            if (newPosition <= getX()) {
                // move to the left
                if (index == 0) {
                    // The first field also needs the left margin between the page edge and the
                    // marker.
                    return newPosition >= minWidth + marginLeft + gapLeft + gapRight;
                }
                RulerMarker m = markers.get(index - 1); // left neighbour
                return (newPosition - m.getX()) >= (minWidth + gapLeft + gapRight);
            }
            // move to the right
            if (index == markers.size() - 1) { // last element in the row
                return (pageWidth - newPosition) >= (minWidth + marginRight + gapLeft + gapLeft);
            }
            RulerMarker m = markers.get(index + 1); // right neighbour
            return (m.getX() - newPosition) >= (minWidth + gapLeft + gapRight);
        }

        /**
         * The space that the field on the left of this marker must keep. The first field also
         * needs the left margin, and the last needs the right margin.
         */
        public int getRequiredWidth() {
            int minWidth = toLayoutUnits(pageLayout.getMinWidth());
            int marginLeft = toLayoutUnits(pageLayout.getLeftMargin());
            int marginRight = toLayoutUnits(pageLayout.getRightMargin());
            int gapLeft = toLayoutUnits(pageLayout.getLeftGap());
            int gapRight = toLayoutUnits(pageLayout.getRightGap());

            int index = getIndex();

            if (index == 0) {
                return minWidth + marginLeft + gapLeft + gapRight;
            }
            if (index == markers.size() - 1) { // last element in the row
                return minWidth + marginRight + gapLeft + gapLeft;
            }
            return minWidth + gapLeft + gapRight;
        }
    }

}
