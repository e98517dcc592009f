/*
 * Shows a free-form desktop of table-source boxes and draws each join link between them as a line
 * from one field row to another, with a marker in its middle that shows the join type. The panel
 * has a null layout; addTablesource places each box by hand and registers this panel on the box's
 * scroll bar so that scrolling repaints the lines. The field hoveredLink ties the painting,
 * tooltip, popup menu, left-click cycling and delete action together: mouse motion sets it with
 * findLinkAt, which hit-tests the same marker rectangles that getLinkBounds derives from
 * getLinkLine. Changes made by the user are reported as PROPERTY_USER_INPUT and, when joins or
 * join types change, as PROPERTY_JOIN_CHANGED.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.Link;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.guilib.GUIUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The component where the table sources are linked with joins.
 *
 *
 * This component contains {@link TSComponent}s and paints joins between them.
 *
 */
public class VLComponent extends JPanel implements AdjustmentListener {

    /**
     * The key to check for property changes with
     * {@link java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)}. Fired when the join list is added a
     * new join or removed a join.
     */
    public static final String PROPERTY_JOIN_CHANGED     = "PROPERTY_JOIN_CHANGED";

    /**
     * The key to check for property changes with
     * {@link java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)}. Fired when a user action was
     * performed on the join list.
     */
    public static final String PROPERTY_USER_INPUT       = "PROPERTY_USER_INPUT";

    /**
     * A client property key to disable the message.
     * 
     * @see #putClientProperty(Object, Object)
     */
    public static final String IGNORE_MESSAGE_PAINT      = "IGNORE_MESSAGE_PAINT";

    /**
     * The two hint lines that paintComponent centres on the panel while it has no children.
     */
    private String             messageLine1              = Msg.getMsg("VisualLink.MessageLine1");
    private String             messageLine2              = Msg.getMsg("VisualLink.MessageLine2");

    /**
     * Icons are static, so each image is loaded once and shared by every panel's popup menu.
     */
    private static final Icon  joinTypeInnerIcon         = AHClientUtils.getImageIcon("JoinType_I.png");
    private static final Icon  joinTypeLeftOuterIcon     = AHClientUtils.getImageIcon("JoinType_LO.png");
    private static final Icon  joinTypeRightOuterIcon    = AHClientUtils.getImageIcon("JoinType_RO.png");
    private static final Icon  joinTypeFullOuterIcon     = AHClientUtils.getImageIcon("JoinType_FO.png");
    private static final Icon  joinOpEqualIcon           = AHClientUtils.getImageIcon("JoinOp_EQ.png");
    private static final Icon  joinOpGreaterEqualIcon    = AHClientUtils.getImageIcon("JoinOp_GET.png");
    private static final Icon  joinOpGreaterIcon         = AHClientUtils.getImageIcon("JoinOp_GT.png");
    private static final Icon  joinOpLessEqualIcon       = AHClientUtils.getImageIcon("JoinOp_LET.png");
    private static final Icon  joinOpLessIcon            = AHClientUtils.getImageIcon("JoinOp_LT.png");
    private static final Icon  joinOpNotEqualIcon        = AHClientUtils.getImageIcon("JoinOp_NE.png");

    /**
     * Joins whose links are painted and hit-tested; setJoins may replace this with a list owned by
     * the caller.
     */
    private List<JoinVO>             joins         = new ArrayList<JoinVO>();
    /**
     * The link under the mouse, or null; the delete action, the tooltip, the popup menu and the
     * blue highlight all act on it.
     */
    private Link                     hoveredLink   = null;
    /**
     * Holds the link it was opened for under the client property KEY_LINK, which the item
     * listeners read.
     */
    private JPopupMenu               linkMenu      = GUIUtilities.createPopupMenu();

    private Map<String, Color>       dsColors      = new HashMap<String, Color>();

    /**
     * Bound to the Delete key below and also shown as the last popup menu item.
     */
    private AbstractAction           deleteAction  = new AbstractAction(Msg.getMsg("VisualLink.delete"))
                                                   {

                                                       @Override
                                                       public void actionPerformed(ActionEvent e)
                                                       {
                                                           if(hoveredLink != null)
                                                           {
                                                               JoinVO jo = hoveredLink.getOwner();
                                                               // A join with no links left is dropped from the
                                                               // list, so no empty JoinVO stays in joins.
                                                               jo.remove(hoveredLink);
                                                               if(jo.size() == 0)
                                                               {
                                                                   joins.remove(jo);
                                                               }

                                                               // The link is gone from the model, so the hover must
                                                               // be cleared before repainting or it would still be
                                                               // drawn and used.
                                                               hoveredLink = null;
                                                               updateGUI();

                                                               VLComponent.this.firePropertyChange(PROPERTY_USER_INPUT, false, true);
                                                               VLComponent.this.firePropertyChange(PROPERTY_JOIN_CHANGED, false, true);
                                                           }
                                                       }

                                                   };

    /**
     * Create a link panel.
     */
    public VLComponent()
    {
        super();
        // A null layout means children keep the bounds given in addTablesource and are never moved
        // by a layout manager.
        setLayout(null);
        setBackground(Color.WHITE);
        setName("designer.visualdb.linkingdesktop");
        ItemListener joinOpItemListener = new ItemListener()
        {

            @Override
            public void itemStateChanged(ItemEvent e)
            {
                // KEY_LINK is null while showJoinMenu syncs the check marks, so those programmatic
                // selections do not change the link.
                Link link = (Link)linkMenu.getClientProperty("KEY_LINK");
                if(link != null)
                {
                    // Only the newly selected item is applied; the DESELECTED event of the
                    // previous item is ignored.
                    if(e.getStateChange() == ItemEvent.SELECTED)
                    {
                        Integer op = (Integer)((JCheckBoxMenuItem)e.getItem()).getClientProperty("KEY_ITEM_ID");
                        link.setJoinOp(op);
                        updateGUI();

                        // A comparison operator change only fires PROPERTY_USER_INPUT, since the
                        // set of joins and their types stay the same.
                        firePropertyChange(PROPERTY_USER_INPUT, false, true);
                    }
                }
            }
        };
        ItemListener joinTypeItemListener = new ItemListener()
        {

            @Override
            public void itemStateChanged(ItemEvent e)
            {
                Link link = (Link)linkMenu.getClientProperty("KEY_LINK");
                if(link != null)
                {
                    if(e.getStateChange() == ItemEvent.SELECTED)
                    {
                        Integer joinType = (Integer)((JCheckBoxMenuItem)e.getItem()).getClientProperty("KEY_ITEM_ID");
                        // The join type belongs to the owning JoinVO, so changing it affects every
                        // link of that join.
                        link.getOwner().setJoinType(joinType);
                        updateGUI();

                        firePropertyChange(PROPERTY_USER_INPUT, false, true);
                        firePropertyChange(PROPERTY_JOIN_CHANGED, false, true);
                    }
                }
            }
        };
        // showJoinMenu finds this submenu as component 0 and the operator submenu as component 1,
        // so the adding order here matters.
        JMenu joinTypeMenu = new JMenu(Msg.getMsg("VisualLink.joinType"));
        joinTypeMenu.add(createJoinMenuItem(JoinVO.JOINTYPE_INNER, true, joinTypeInnerIcon, joinTypeItemListener));
        joinTypeMenu.add(createJoinMenuItem(JoinVO.JOINTYPE_LEFT_OUTER, true, joinTypeLeftOuterIcon, joinTypeItemListener));
        joinTypeMenu.add(createJoinMenuItem(JoinVO.JOINTYPE_RIGHT_OUTER, true, joinTypeRightOuterIcon, joinTypeItemListener));
        joinTypeMenu.add(createJoinMenuItem(JoinVO.JOINTYPE_FULL_OUTER, true, joinTypeFullOuterIcon, joinTypeItemListener));
        linkMenu.add(joinTypeMenu);

        JMenu linkTypeMenu = new JMenu(Msg.getMsg("VisualLink.linkType"));
        linkTypeMenu.add(createJoinMenuItem(JoinVO.JOINOP_EQUALS, false, joinOpEqualIcon, joinOpItemListener));
        linkTypeMenu.add(createJoinMenuItem(JoinVO.JOINOP_GREATER_THAN, false, joinOpGreaterIcon, joinOpItemListener));
        linkTypeMenu.add(createJoinMenuItem(JoinVO.JOINOP_GREATER_EQUALS_THAN, false, joinOpGreaterEqualIcon, joinOpItemListener));
        linkTypeMenu.add(createJoinMenuItem(JoinVO.JOINOP_LESS_THAN, false, joinOpLessIcon, joinOpItemListener));
        linkTypeMenu.add(createJoinMenuItem(JoinVO.JOINOP_LESS_EQUALS_THAN, false, joinOpLessEqualIcon, joinOpItemListener));
        linkTypeMenu.add(createJoinMenuItem(JoinVO.JOINOP_NOT_EQUALS, false, joinOpNotEqualIcon, joinOpItemListener));

        linkMenu.add(linkTypeMenu);
        linkMenu.addSeparator();
        linkMenu.add(deleteAction);
        linkMenu.addPopupMenuListener(new PopupMenuListener()
        {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                // do nothing
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                // Hover tracking is paused while the menu is open, so once it closes the hovered
                // link is recomputed from the pointer; getMousePosition gives null when the
                // pointer is outside the panel, and the old value is then kept.
                Point mousePosition = getMousePosition();
                if(mousePosition != null)
                {
                    hoveredLink = findLinkAt(mousePosition);
                }
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e)
            {
                // do nothing
            }
        });
        addMouseMotionListener(new MouseMotionAdapter()
        {

            @Override
            public void mouseMoved(MouseEvent e)
            {
                // Keeping hoveredLink fixed while the menu is open ensures the menu actions apply
                // to the link it was opened on.
                if(linkMenu.isVisible() == false)
                {
                    Link oldLink = hoveredLink;
                    hoveredLink = findLinkAt(e.getPoint());
                    // Repainting only on a change avoids redrawing on every mouse move over the
                    // same link or empty space.
                    if(oldLink != hoveredLink)
                    {
                        repaint();
                    }
                }
            }

        });
        addMouseListener(new MouseAdapter()
        {

            @Override
            public void mousePressed(MouseEvent e)
            {
                if(hoveredLink == null)
                {
                    return;
                }
                // Swing reports the popup trigger on press on some platforms and on release on
                // others, so both handlers route to showJoinMenu.
                if(e.isPopupTrigger())
                {
                    showJoinMenu(e);
                }
                else
                {
                    if(SwingUtilities.isLeftMouseButton(e))
                    {
                        // cycle through the four join types
                        hoveredLink.getOwner().setJoinType((hoveredLink.getOwner().getJoinType() + 1) % 4);
                        firePropertyChange(PROPERTY_USER_INPUT, false, true);
                        firePropertyChange(PROPERTY_JOIN_CHANGED, false, true);
                        repaint();
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                if(hoveredLink == null)
                {
                    return;
                }
                // showJoinMenu itself checks isPopupTrigger, so a plain release does nothing.
                showJoinMenu(e);
            }

            private void showJoinMenu(MouseEvent e)
            {
                if(e.isPopupTrigger())
                {
                    // Cleared first so the setSelected calls below do not reach the listeners with
                    // a link and modify it.
                    linkMenu.putClientProperty("KEY_LINK", null);
                    int linkOp = hoveredLink.getJoinOp();
                    int joinType = hoveredLink.getOwner().getJoinType();

                    JMenu joinMenu = (JMenu)linkMenu.getComponent(0);
                    Component[] menuComps = joinMenu.getMenuComponents();
                    int len = menuComps.length;
                    for(int i = 0; i < len; i++)
                    {
                        JCheckBoxMenuItem mi = (JCheckBoxMenuItem)menuComps[i];
                        // Exactly one item per submenu ends up checked, the one whose stored id
                        // equals the current value.
                        mi.setSelected(((Integer)mi.getClientProperty("KEY_ITEM_ID")).intValue() == joinType);
                    }

                    JMenu linkTypeMenu = (JMenu)VLComponent.this.linkMenu.getComponent(1);
                    menuComps = linkTypeMenu.getMenuComponents();
                    len = menuComps.length;
                    for(int i = 0; i < len; i++)
                    {
                        JCheckBoxMenuItem mi = (JCheckBoxMenuItem)menuComps[i];
                        mi.setSelected(((Integer)mi.getClientProperty("KEY_ITEM_ID")).intValue() == linkOp);
                    }

                    // If the link has no bounds, for example because a field row cannot be
                    // located, the menu opens at the click point instead.
                    Rectangle bounds = getLinkBounds(hoveredLink, getTSComponents());
                    Point p = e.getPoint();
                    if(bounds != null)
                    {// place the menu below the bottom right corner of the join
                        p.x = bounds.x + bounds.width - 1;
                        p.y = bounds.y + bounds.height - 1;
                    }
                    // Set only after syncing, so selections the user makes from now on are applied
                    // to this link.
                    VLComponent.this.linkMenu.putClientProperty("KEY_LINK", hoveredLink);
                    VLComponent.this.linkMenu.show(VLComponent.this, p.x, p.y);
                }
            }

        });

        String key = "VisualLink.delete";
        KeyStroke ks = KeyStroke.getKeyStroke("DELETE");
        // WHEN_IN_FOCUSED_WINDOW lets Delete work anywhere in the window, not only while this
        // panel has focus; the action ignores it unless a link is hovered.
        InputMap im = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        im.put(ks, key);
        getActionMap().put(key, deleteAction);

        // Setting any tooltip text registers the panel with the ToolTipManager, which then asks
        // getToolTipText(MouseEvent) for the text; null from that method shows nothing.
        setToolTipText("");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNotify()
    {
        super.addNotify();
        Container parent = getParent();
        // Only when the panel sits directly in a JScrollPane's viewport are its scroll bars
        // observed, because link lines depend on the scroll offsets.
        if(parent instanceof JViewport)
        {
            parent = parent.getParent();
            if(parent instanceof JScrollPane)
            {
                JScrollPane scrollPane = (JScrollPane)parent;
                JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
                // Removing before adding keeps a single registration when addNotify runs again
                // after the panel is removed and re-added.
                verticalScrollBar.removeAdjustmentListener(this);
                verticalScrollBar.addAdjustmentListener(this);
                verticalScrollBar.setUnitIncrement(10);
                scrollPane.getHorizontalScrollBar().removeAdjustmentListener(this);
                scrollPane.getHorizontalScrollBar().addAdjustmentListener(this);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getToolTipText(MouseEvent event)
    {
        // With no hovered link no tooltip is shown; the text is built from the hovered link, not
        // from the event position.
        if(hoveredLink == null)
        {
            return null;
        }

        StringBuilder toolTip = new StringBuilder();
        toolTip.append("<html><table>");
        toolTip.append("<table>");
        toolTip.append("<tr><td><b>" + Msg.getMsg("VisualLink.joinType") + ": </b></td>");
        toolTip.append("<td>" + JoinVO.getJoinTypeLabel(hoveredLink.getOwner().getJoinType()) + "</td></tr>");
        toolTip.append("<tr><td><b>" + Msg.getMsg("VisualLink.linkType") + ": </b></td>");
        toolTip.append("<td>" + JoinVO.getJoinOpLabel(hoveredLink.getJoinOp()) + "</td></tr>");
        toolTip.append("</table></html>");
        return toolTip.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // The hint is drawn only on an empty panel, and any value under IGNORE_MESSAGE_PAINT
        // suppresses it.
        if(getComponentCount() == 0 && getClientProperty(IGNORE_MESSAGE_PAINT) == null)
        {
            int width = getWidth();
            int height = getHeight();
            g.setColor(Color.GRAY.brighter());
            Font font = g.getFont();
            g.setFont(font.deriveFont(Font.BOLD, 20));
            FontMetrics fontMetrics = g.getFontMetrics();
            // Both lines are centred horizontally, 12 pixels above and below the vertical middle;
            // the original font is restored afterwards.
            g.drawString(messageLine1, (width - fontMetrics.stringWidth(messageLine1)) / 2, height / 2 - 12);
            g.drawString(messageLine2, (width - fontMetrics.stringWidth(messageLine2)) / 2, height / 2 + 12);
            g.setFont(font);
        }
    }

    /**
     * Builds a check-box item labelled with the join type or operator label for code i and stores
     * i as KEY_ITEM_ID, which the listeners and showJoinMenu read back.
     */
    private JCheckBoxMenuItem createJoinMenuItem(int i, boolean forType, Icon icon, ItemListener listener)
    {
        String text = null;
        if(forType)
        {
            text = JoinVO.getJoinTypeLabel(i);
        }
        else
        {
            text = JoinVO.getJoinOpLabel(i);
        }
        JCheckBoxMenuItem result = new JCheckBoxMenuItem(text, icon);
        result.putClientProperty("KEY_ITEM_ID", Integer.valueOf(i));
        result.addItemListener(listener);
        return result;
    }

    /**
     * Returns the link whose marker rectangle contains the point, or null.
     */
    private Link findLinkAt(Point mousePosition)
    {
        // find the link that is currently hovered
        Component[] comps = getComponents();
        // Searching backwards checks the joins and links painted last first, so where markers
        // overlap the one drawn on top wins.
        for(int i = joins.size() - 1; i >= 0; i--)
        {
            Link[] links = joins.get(i).getLinks();
            for(int j = links.length - 1; j >= 0; j--)
            {
                Rectangle bounds = getLinkBounds(links[j], comps);
                if(bounds == null)
                {
                    continue;
                }
                if(bounds.contains(mousePosition))
                {
                    return links[j];
                }
            }
        }
        return null;
    }

    /**
     * Returns a 21 by 14 rectangle around the midpoint of the link line, or null when the line
     * cannot be placed. For a midpoint at (100, 50) this gives x 89, y 42, covering the two
     * circles drawn by drawJoinMarker there.
     */
    private Rectangle getLinkBounds(Link link, Component[] comps)
    {
        Rectangle imgBound = null;
        Line2D linkLine = getLinkLine(link, comps);
        if(linkLine != null)
        {
            int x = (int)(linkLine.getP1().getX() + linkLine.getP2().getX()) / 2;
            int y = (int)(linkLine.getP1().getY() + linkLine.getP2().getY()) / 2;
            imgBound = new Rectangle(x - 10 - 1, y - 6 - 1 - 1, 21, 14);
        }
        return imgBound;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintChildren(Graphics g)
    {
        // paint the links first, so they can appear bellow components.
        Component[] comps = getComponents();
        // Links are drawn before super.paintChildren, so the table boxes cover line ends that run
        // under them.
        for(JoinVO jn : joins)
        {
            Link[] links = jn.getLinks();
            for(Link link : links)
            {
                paintLink(link, comps, (Graphics2D)g);
            }
        }
        super.paintChildren(g);
    }

    /**
     * Draws the centre line, the end symbols and the middle marker of one link; nothing is drawn
     * when either table box or field row cannot be found.
     */
    protected void paintLink(Link link, Component[] comps, Graphics2D g2d)
    {
        Line2D linkLine = getLinkLine(link, comps);
        if(linkLine == null)
        {
            return;
        }

        TSComponent firstTSComp = findTSComponent(link.getFirstField(), comps);
        TSComponent secondTSComp = findTSComponent(link.getSecondField(), comps);

        if(firstTSComp == null || secondTSComp == null)
        {
            return;
        }

        // Hovered links are drawn in blue for both the line and the marker outline, others in
        // black.
        boolean hovered = link.equals(hoveredLink);

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(hovered ? Color.BLUE : Color.BLACK);

        // forward is true when the first box's centre lies left of the second's, matching the side
        // choice in getLinkLine.
        boolean forward = (firstTSComp.getX() + firstTSComp.getWidth() / 2) < (secondTSComp.getX()
                + secondTSComp.getWidth() / 2);

        Point point1 = new Point((int)linkLine.getX1(), (int)linkLine.getY1());
        Point point2 = new Point((int)linkLine.getX2(), (int)linkLine.getY2());

        int sign = forward ? 1 : -1;
        int deltaX = 17;
        // The line is shortened by 17 pixels at each end, which drawJoinSymbol fills with its own
        // stubs of the same length.
        g2d.drawLine(point1.x + sign * deltaX, point1.y, point2.x - sign * deltaX, point2.y);

        drawJoinSymbol(g2d, link, point1, true, forward);
        // The second end gets the reversed direction so its stub and arrow point back toward the
        // middle of the line.
        drawJoinSymbol(g2d, link, point2, false, !forward);
        drawJoinMarker(g2d, link, new Point((point1.x + point2.x) / 2, (point1.y + point2.y) / 2), hovered);
    }

    /**
     * Computes the link's end points at the outer edges of the two boxes, level with the middle of
     * each field's list row, or null if a box or row cannot be found.
     */
    private Line2D getLinkLine(Link link, Component[] comps)
    {
        TSComponent firstTSComp = findTSComponent(link.getFirstField(), comps);
        TSComponent secondTSComp = findTSComponent(link.getSecondField(), comps);
        if(firstTSComp == null || secondTSComp == null)
        {
            return null;
        }
        JList firstList = firstTSComp.getList();
        JList secondList = secondTSComp.getList();
        // The field's position in the table source's field list is used as its row index in the
        // box's JList.
        int firstFieldListIdx = firstTSComp.getTableSourceVO().getFieldList().indexOf(link.getFirstField());
        int secondFieldListIdx = secondTSComp.getTableSourceVO().getFieldList().indexOf(link.getSecondField());

        // getCellBounds returns null for an index out of range, including -1 when the field is not
        // in the list, and then no line is drawn.
        Rectangle firstFieldBounds = firstList.getCellBounds(firstFieldListIdx, firstFieldListIdx);
        Rectangle secondFieldBounds = secondList.getCellBounds(secondFieldListIdx, secondFieldListIdx);
        if(firstFieldBounds == null || secondFieldBounds == null)
        {
            return null;
        }

        Point firstCompLocation = firstTSComp.getLocation();
        Point secondCompLocation = secondTSComp.getLocation();
        Insets firstCompInsets = firstTSComp.getInsets();
        Insets secondCompInsets = secondTSComp.getInsets();
        int firstCompXPos = firstCompLocation.x + firstTSComp.getWidth() / 2;
        // Row position in panel coordinates: for a row at y 40 with height 16, box at y 100, list
        // scrolled by 20 and top inset 2, this is 40 + 100 - 20 + 2 + 8 = 130.
        int firstListRelativeYPos = firstFieldBounds.y + firstCompLocation.y - firstList.getVisibleRect().y
                + firstCompInsets.top + firstFieldBounds.height / 2;
        int secondCompXPos = secondCompLocation.x + secondTSComp.getWidth() / 2;
        int secondListRelativeYPos = secondFieldBounds.y + secondCompLocation.y - secondList.getVisibleRect().y
                + secondCompInsets.top + secondFieldBounds.height / 2;

        // Adds how far the box itself is scrolled past its top inset, never negative.
        int relativeDispFirst = Math.max(0, firstTSComp.getVisibleRect().y - firstCompInsets.top);
        int relativeDispSecond = Math.max(0, secondTSComp.getVisibleRect().y - secondCompInsets.top);

        firstListRelativeYPos += relativeDispFirst;
        secondListRelativeYPos += relativeDispSecond;
        // Clamping to 2 pixels inside the box keeps the end of a row scrolled out of sight pinned
        // to the box's top or bottom edge instead of floating outside it.
        firstListRelativeYPos = Math.min(Math.max(firstListRelativeYPos, firstCompLocation.y + 2),
                firstCompLocation.y + firstTSComp.getHeight() - 2);
        secondListRelativeYPos = Math.min(Math.max(secondListRelativeYPos, secondCompLocation.y + 2),
                secondCompLocation.y + secondTSComp.getHeight() - 2);
        Point p1 = new Point();
        Point p2 = new Point();
        // The box with the smaller centre x is on the left; the line leaves its right edge and
        // enters the other box's left edge, one pixel outside each.
        if(firstCompXPos < secondCompXPos)
        {
            p1.x = firstCompLocation.x + firstTSComp.getWidth() - 1;
            p1.y = firstListRelativeYPos;
            p2.x = secondCompLocation.x - 1;
            p2.y = secondListRelativeYPos;
        }
        else
        {
            p2.x = secondCompLocation.x + secondTSComp.getWidth() - 1;
            p2.y = secondListRelativeYPos;
            p1.x = firstCompLocation.x - 1;
            p1.y = firstListRelativeYPos;
        }
        return new Line2D.Double(p1, p2);
    }

    /**
     * Draws a 17-pixel stub at one end and, for an outer join, a filled triangle 10 pixels long
     * and 6 high with its tip at the box edge; forward means the stub extends to the right of p.
     */
    private void drawJoinSymbol(Graphics2D g2d, Link link, Point p, boolean first, boolean forward)
    {
        int delta = 17;
        int arrowSize = 10;
        int halfArrowSize = 3;
        int symbolDelta = 1;
        int symbolSize = arrowSize;
        int type = link.getOwner().getJoinType();

        // The stub starts 1 pixel from p so it does not overdraw the triangle's tip.
        Line2D.Double linePointingForward = new Line2D.Double(p.x + symbolDelta, p.y, p.x + delta, p.y);
        Line2D.Double linePointingBackward = new Line2D.Double(p.x - delta, p.y, p.x - symbolDelta, p.y);

        Polygon triForward = new Polygon(new int[] {p.x, p.x + symbolSize, p.x + symbolSize, p.x}, new int[] {p.y,
                p.y - halfArrowSize, p.y + halfArrowSize, p.y}, 4);
        Polygon triBackward = new Polygon(
                new int[] {p.x - symbolSize, p.x, p.x - symbolSize, p.x - symbolSize},
                new int[] {p.y - halfArrowSize, p.y, p.y + halfArrowSize, p.y - halfArrowSize}, 4);

        Polygon tri = forward ? triForward : triBackward;
        Line2D.Double line = forward ? linePointingForward : linePointingBackward;
        if(first)
        {
            // The first end shows an arrow for full and right outer joins, the second end for full
            // and left outer joins; an inner join shows plain stubs at both ends.
            if(type == JoinVO.JOINTYPE_FULL_OUTER || type == JoinVO.JOINTYPE_RIGHT_OUTER)
            {
                g2d.fill(tri);
            }
            g2d.draw(line);
        }
        else
        {
            if(type == JoinVO.JOINTYPE_FULL_OUTER || type == JoinVO.JOINTYPE_LEFT_OUTER)
            {
                g2d.fill(tri);
            }
            g2d.draw(line);
        }
    }

    /**
     * Draws a Venn-style marker of two 14-pixel circles centred on p, shading the part that
     * matches the join type.
     */
    private void drawJoinMarker(Graphics2D g2d, Link link, Point p, boolean hovered)
    {
        Ellipse2D e1 = new Ellipse2D.Double();
        Ellipse2D e2 = new Ellipse2D.Double();
        e1.setFrame(p.x - 10, p.y - 7, 14, 14);
        // The second circle starts at the first one's centre x, so the two overlap by half their
        // width; for p at (100, 50) the circles span x 90 to 104 and 97 to 111.
        e2.setFrame(e1.getCenterX(), p.y - 7, 14, 14);
        Area area = new Area(e1);
        area.add(new Area(e2));

        // The white fill hides the link line behind the marker.
        g2d.setColor(Color.WHITE);
        g2d.fill(area);

        g2d.setColor(new Color(222, 125, 51));
        // Inner shades only the overlap, left outer the left circle and right outer the right
        // circle; any other type, such as full outer, keeps the union built above and shades both
        // circles.
        switch(link.getOwner().getJoinType())
        {
            case JoinVO.JOINTYPE_INNER:
                area = new Area(e1);
                area.intersect(new Area(e2));
                break;
            case JoinVO.JOINTYPE_LEFT_OUTER:
                area = new Area(e1);
                break;
            case JoinVO.JOINTYPE_RIGHT_OUTER:
                area = new Area(e2);
                break;
        }
        g2d.fill(area);

        // Outlines come last so they stay visible over the shaded area.
        g2d.setColor(hovered ? Color.BLUE : Color.BLACK);
        g2d.draw(e1);
        g2d.draw(e2);
    }

    /**
     *
     * @return returns the list of all table sources currently added to this panel.
     */
    public List<TableSourceVO> getTablesources()
    {
        // Children are listed in z-order, and addTablesource moves each new box to index 0, so the
        // newest table source comes first.
        List<TableSourceVO> tablesourceList = new ArrayList<TableSourceVO>();
        for(Component comp : getComponents())
        {
            if(comp instanceof TSComponent)
            {
                tablesourceList.add(((TSComponent)comp).getTableSourceVO());
            }
        }
        return tablesourceList;
    }

    /**
     * Return the components of this panel.
     * 
     * @return the components of this panel.
     */
    public TSComponent[] getTSComponents()
    {
        List<TSComponent> components = new ArrayList<TSComponent>();
        for(Component comp : getComponents())
        {
            if(comp instanceof TSComponent)
            {
                components.add((TSComponent)comp);
            }
        }
        return components.toArray(new TSComponent[components.size()]);
    }

    /**
     * Sets the joins of this panel.
     *
     * @param joins Instance of joins to set.
     */
    public void setJoins(List<JoinVO> joins)
    {
        // A null argument empties the current list in place; otherwise the given list is kept as
        // is, so later edits such as deleting a link change the caller's list too.
        if(joins == null)
        {
            this.joins.clear();
        }
        else
        {
            this.joins = joins;
        }
        // Fired in both cases, even when nothing changed.
        firePropertyChange(PROPERTY_JOIN_CHANGED, false, true);
    }

    /**
     * Returns a list of all joins in this panel.
     *
     * @return the list of joins in this panel.
     */
    public List<JoinVO> getJoins()
    {
        // Returns the live list, not a copy; changes made to it show up at the next repaint.
        return joins;
    }

    /**
     * Creates a JoinListVO for this panel.
     *
     * @return a JoinListVO containing all joins and table sources, or <code>null</code> if none are present
     */
    public JoinListVO getJoinListVO()
    {
        List<TableSourceVO> tssl = getTablesources();
        // Only an entirely empty panel yields null; table sources without joins still produce a
        // JoinListVO.
        if(tssl.isEmpty() && joins.isEmpty())
        {
            return null;
        }
        JoinListVO jlvo = new JoinListVO();
        for(JoinVO jvo : joins)
        {
            jlvo.addJoin(jvo);
        }
        for(TableSourceVO tsvo : tssl)
        {
            jlvo.addTableSource(tsvo);
        }
        return jlvo;
    }

    /**
     * Finds the TSComponent for the given FieldVO;
     * 
     * @param linkField the link field
     * @param comps list of components to search in.
     * 
     * @return the found TSComponent, or <code>null</code> if none found
     */
    private TSComponent findTSComponent(FieldVO linkField, Component[] comps)
    {
        // Returns the first box whose table source alias equals the field's table source name, so
        // duplicate aliases resolve to the first child found.
        for(Component comp : comps)
        {
            if(comp instanceof TSComponent)
            {
                TSComponent result = (TSComponent)comp;
                if(result.getTableSourceVO().getAlias().equals(linkField.getTableSourceName()))
                {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * To figure out at runtime the implementation of the TSComponent, use this method and override it.
     *
     * @param tsvo, the table source
     * @return by default a TSComponent.
     * @see TSComponent
     */
    protected TSComponent createTSComponent(TableSourceVO tsvo)
    {
        // Subclasses may return a specialised box; addTablesource relies on it having a preferred
        // size and a vertical scroll bar.
        return new TSComponent(this, tsvo);
    }

    /**
     * Creates a new TSComponent with the given TableSourceVO at the given coordinates.
     *
     * @param tsvo the new table source VO.
     * @param loc the position of the component; if this parameter is null, a position is calculated
     * @see #createTSComponent(TableSourceVO)
     *
     * @return the added TSComponent
     */
    public TSComponent addTablesource(TableSourceVO tsvo, Point loc)
    {
        TSComponent tsc = createTSComponent(tsvo);
        Dimension size = tsc.getPreferredSize();
        // The box is made 10 pixels taller than it prefers, and its width is kept between 120 and
        // 220, or exactly 120 for an empty table source.
        size.height += 10;
        size.width = tsvo.isEmpty() ? 120 : Math.max(120, Math.min(220, size.width));
        int x;
        int y;

        if(loc == null)
        {
            x = 20;
            y = 20;
            int margin = x;
            int top = y + 15 * getComponentCount();
            y += 10 * getComponentCount();
            // Cascade fallback: with two existing children the box goes to x 50, y 40; it is used
            // when there are no table boxes yet or no free grid cell is found.
            x = top;

            // find new place for component without obstacles
            int gapX = margin;
            int gapY = margin;
            // Only the panel's current size is searched, so a panel smaller than one cell leaves
            // the cascade position in place.
            Rectangle visibleRect = new Rectangle(0, 0, getWidth(), getHeight());

            Rectangle[] bounds;
            {
                List<Rectangle> boundsList = new ArrayList<Rectangle>();
                TSComponent[] tsComponents = getTSComponents();
                for(TSComponent component : tsComponents)
                {
                    Rectangle bd = component.getBounds();
                    boundsList.add(bd);
                }
                bounds = boundsList.toArray(new Rectangle[boundsList.size()]);
            }

            // Both gaps equal the 20-pixel margin; for a 500 by 400 panel and a 120 by 150 box
            // this gives 2 rows and 2 columns.
            int numRows = visibleRect.height / (gapY + size.height);
            int numColumns = visibleRect.width / (gapY + size.width);
            if(bounds.length > 0 && numRows > 0 && numColumns > 0)
            {
                // A cell is marked filled when any existing box overlaps it; cells already filled
                // are not tested again.
                boolean[][] isFilled = new boolean[numRows][numColumns];
                Rectangle intersection;
                for(Rectangle usedRect : bounds)
                {
                    for(int r = 0; r < numRows; r++)
                    {
                        for(int c = 0; c < numColumns; c++)
                        {
                            if(!isFilled[r][c])
                            {
                                Rectangle gridRect = getGridBounds(size, gapX, gapY, r, c);
                                intersection = SwingUtilities.computeIntersection(usedRect.x, usedRect.y,
                                        usedRect.width, usedRect.height, gridRect);
                                isFilled[r][c] |= !intersection.isEmpty();
                            }
                        }
                    }
                }
                // Cells are scanned row by row, left to right, and the box goes into the first
                // empty one.
                loop: for(int r = 0; r < numRows; r++)
                {
                    for(int c = 0; c < numColumns; c++)
                    {
                        if(!isFilled[r][c])
                        { // found an empty slot
                            Rectangle gridRect = getGridBounds(size, gapX, gapY, r, c);
                            x = gridRect.x;
                            y = gridRect.y;
                            break loop;
                        }
                    }
                }
            }
        }
        else
        { // put the new component in the given position
            x = loc.x;
            y = loc.y;
        }
        add(tsc);
        // The panel listens to the box's own scroll bar so link ends follow its rows while it
        // scrolls.
        tsc.getVerticalScrollBar().addAdjustmentListener(this);
        tsc.setBounds(new Rectangle(x, y, size.width, size.height));
        // Index 0 in z-order is painted last, so the new box appears above older ones and comes
        // first in getComponents.
        setComponentZOrder(tsc, 0); // paint above existing components
        return tsc;
    }

    private Rectangle getGridBounds(Dimension size, int gapX, int gapY, int r, int c)
    {
        // Cell r, c starts one margin in from the edge plus c cell widths and r cell heights, each
        // including a margin; for a 120 by 150 box, cell 1, 2 starts at 300, 190.
        return new Rectangle(gapX + (gapX + size.width) * c, gapY + (gapY + size.height) * r, size.width, size.height);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void adjustmentValueChanged(AdjustmentEvent e)
    {
        // Any scroll of the panel or a box moves link ends, so the whole panel is repainted.
        repaint();
    }

    /**
     * Checks whether the given table source can be deleted.
     *
     * @param ts, the table source
     * @return null if everything is fine and the component can be deleted or a String message to prevent the deletion and to show the message to the user
     */
    public String canRemove(TSComponent ts)
    {
        // The base implementation allows every removal; subclasses can return a message to block
        // it.
        return null;
    }

    /**
     * Makes a repaint and revalidate.
     */
    public void updateGUI()
    {
        // revalidate updates the scroll pane's view of the panel, and repaint redraws links after
        // a model change.
        revalidate();
        repaint();
    }

    /**
     * Provides a map where other components can store information about the selected color.
     *
     * @return a map to store the color
     */
    public Map<String, Color> getDSColors()
    {
        // Returns the live map, so all callers share the stored colours.
        return dsColors;
    }

}
