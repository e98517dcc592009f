/*
 * Modal, undecorated and draggable dialog that edits one summary: its name, a first field, an
 * operation, then either a second field or an nth value, and optionally the group that receives
 * the result. createDialog picks a constructor by owner type; each constructor names the
 * components and calls initialize, which stores the inputs, builds the layout and wires the
 * listeners. It then seeds the controls from the given summary, and those changes run the
 * listeners that reload the operations, refill the second-field list and regenerate the auto name.
 * OK sets confirmed and notifies the listener, after which getResult builds a new SumVO from the
 * controls; Cancel and Escape only dispose. With groups null, the result-position rows are
 * collapsed.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.SumVO.Operation;
import com.inet.adhoc.client.AHClientUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The dialog to define summaries.
 */
public class SumDialog extends JDialog {

    private JLabel fieldNameLabel = new JLabel(Msg.getMsg("SumDialog.fieldname"));
    /**
     * The tooltip always shows the full current name, which helps when the text is wider than the
     * field.
     */
    private JTextField nameField = new JTextField(10) {

        @Override
        public String getToolTipText(MouseEvent e) {
            return getText();
        }
    };
    /**
     * Drops the left inset so the check box sits flush with the column's left edge, in line with
     * the labels.
     */
    private JCheckBox autoNameCheck = new JCheckBox(Msg.getMsg("SumDialog.autoname")) {

        @Override
        public Insets getInsets() {
            Insets insets = super.getInsets();
            if (insets != null) {
                return new Insets(insets.top, 0, insets.bottom, insets.right);
            }
            return insets;
        }

    };
    private JLabel firstFieldLabel = new JLabel(Msg.getMsg("SumDialog.firstfield"));
    private JComboBox firstFieldCombo = new JComboBox();
    private JLabel operationLabel = new JLabel(Msg.getMsg("SumDialog.summaryoperation"));
    private JComboBox operationCombo = new JComboBox(Operation.values());
    private JComboBox secondFieldCombo = new JComboBox();
    /**
     * Shares row 10 with secondFieldCombo; the operation listener keeps only one of the two in the
     * layout.
     */
    private FilterPage.NumberTextField nthField = new FilterPage.NumberTextField(NumberFormat.getIntegerInstance());

    private JLabel resultPositionLabel = new JLabel(Msg.getMsg("SumDialog.resultposition"));
    private JComboBox resultPositionCombo = new JComboBox();

    private JButton okButton = new JButton(Msg.getMsg("OK"));
    private JButton cancelButton = new JButton(Msg.getMsg("Cancel"));

    private TableComponent layoutPanel;
    /**
     * Set only by the OK button; getResult returns null while it is false.
     */
    private boolean confirmed;
    private ActionListener listener;
    private SumVO sum;
    /**
     * Names that a typed name must not equal; it is iterated without a null check, so it must not
     * be null.
     */
    private String[] existingNames;
    private List<FieldVO> fields;
    private List<GroupVO> groups;
    private boolean localized;

    /**
     * False when the summary's field is not among fields; buildLayout then puts that field first
     * in the combo so it can still be shown.
     */
    private boolean firstFieldInList;
    private boolean secondFieldInList;

    /**
     * Ctor.
     *
     * @param parent the parent
     * @param listener the listener
     * @param sum the summary
     * @param existingNames the existing names
     * @param fields the fields
     * @param groups the groups
     * @param localized if <code>true</code>, the auto name is localized, otherwise it is
     *            anglicanized
     */
    private SumDialog(Dialog parent, ActionListener listener, SumVO sum, String[] existingNames, List<FieldVO> fields, List<GroupVO> groups, boolean localized) {
        // Modal, so showing the dialog blocks input to the owner until it is disposed.
        super(parent, Msg.getMsg("SumDialog.title"), true);

        nameField.setName("SumDialog.tfName");
        firstFieldCombo.setName("SumDialog.cmbFields1");
        secondFieldCombo.setName("SumDialog.cmbFields2");
        nthField.setName("SumDialog.nfNth");
        operationCombo.setName("SumDialog.cmbSumFunctions");
        okButton.setName("SumDialog.bOk");
        cancelButton.setName("SumDialog.bCancel");

        // Both flags default to true; initialize clears them as needed before buildLayout reads
        // them.
        firstFieldInList = true;
        secondFieldInList = true;

        initialize(listener, sum, existingNames, fields, groups, localized);
    }

    /**
     * Ctor.
     *
     * @param parent the parent
     * @param listener the listener
     * @param sum the summary
     * @param existingNames the existing names
     * @param fields the fields
     * @param groups the groups
     * @param localized if <code>true</code>, the auto name is localized, otherwise it is
     *            anglicanized
     */
    private SumDialog(Frame parent, ActionListener listener, SumVO sum, String[] existingNames, List<FieldVO> fields, List<GroupVO> groups, boolean localized) {
        super(parent, Msg.getMsg("SumDialog.title"), true);

        nameField.setName("SumDialog.tfName");
        firstFieldCombo.setName("SumDialog.cmbFields1");
        secondFieldCombo.setName("SumDialog.cmbFields2");
        nthField.setName("SumDialog.nfNth");
        operationCombo.setName("SumDialog.cmbSumFunctions");
        okButton.setName("SumDialog.bOk");
        cancelButton.setName("SumDialog.bCancel");

        firstFieldInList = true;
        secondFieldInList = true;

        initialize(listener, sum, existingNames, fields, groups, localized);
    }

    /**
     * Order matters: the flags are set before buildLayout reads them, buildLayout creates
     * layoutPanel before bindListeners uses it, and the size is taken only after both have filled
     * the dialog.
     */
    private void initialize(ActionListener listener, SumVO sum, String[] existingNames, List<FieldVO> fields, List<GroupVO> groups, boolean localized) {
        this.listener = listener;
        this.sum = sum;
        this.existingNames = existingNames;
        this.fields = fields;
        this.groups = groups;
        this.localized = localized;

        // Without a title bar, the mouse listeners below provide dragging and the popup border set
        // in buildLayout frames the window.
        setUndecorated(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // contains uses equals on FieldVO.
        if (!this.fields.contains(this.sum.getFirstField())) {
            firstFieldInList = false;
        }

        // A null second field means none was chosen, and the flag stays true.
        if (this.sum.getSecondField() != null) {
            if (!this.fields.contains(this.sum.getSecondField())) {
                secondFieldInList = false;
            }
        }

        buildLayout();
        bindListeners();

        // Width is at least 200 px even when the preferred size is narrower.
        Dimension size = getPreferredSize();
        setSize(Math.max(size.width, 200), size.height);

        // The press point is kept as a client property of the content pane, in content pane
        // coordinates, and is cleared on release.
        final String PRESS_POINT = "PRESS_POINT";
        final JComponent contentPane = (JComponent)getContentPane();
        contentPane.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                contentPane.putClientProperty(PRESS_POINT, e.getPoint());
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                contentPane.putClientProperty(PRESS_POINT, null);
                contentPane.setCursor(Cursor.getDefaultCursor());
            }
        });
        contentPane.addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseDragged(MouseEvent e) {
                // The window moves by the offset between the drag point and the press point.
                // Example: press at (20,10) and drag to (35,12) move it by (15,2); since the pane
                // moves with the window, the press point stays the reference.
                Point from = (Point)contentPane.getClientProperty(PRESS_POINT);
                if (from != null) {
                    contentPane.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                    Point point = e.getPoint();
                    Point location = getLocation();
                    location.x += point.x - from.x;
                    location.y += point.y - from.y;
                    setLocation(location);
                }
            }
        });

    }

    /**
     * Builds the layout.
     */
    private void buildLayout() {
        double fill = TableLayout.FILL;
        double pref = TableLayout.PREFERRED;

        double[] columns = {fill};
        // Rows: 0 name label, 1 name field, 2 auto-name check, 3 gap, 4-5 first field, 6 gap, 7-8
        // operation, 9 gap, 10 second field or nth, 11 gap, 12-13 result position, 14 gap.
        double[] rows = {pref, pref, pref, 10, pref, pref, 10, pref, pref, 5, pref, 20, pref, pref, 10};

        // Without groups, the 20 px gap shrinks to 10 and the result-position rows and their
        // trailing gap collapse to height 0.
        if (groups == null) {
            rows[11] = 10;
            rows[12] = 0;
            rows[13] = 0;
            rows[14] = 0;
        }

        layoutPanel = new TableComponent(columns, rows);
        layoutPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        // hinzufuegen
        layoutPanel.add(fieldNameLabel, "0,0,l,c");
        // Constraints read column, row, horizontal and vertical alignment, where l is left, f is
        // fill and c is center.
        layoutPanel.add(nameField, "0,1,f,c");
        layoutPanel.add(autoNameCheck, "0,2,l,c");
        layoutPanel.add(firstFieldLabel, "0,4,l,c");
        layoutPanel.add(firstFieldCombo, "0,5,f,c");
        layoutPanel.add(operationLabel, "0,7,l,c");
        layoutPanel.add(operationCombo, "0,8,f,c");
        // Only the second-field combo is placed at first; the operation listener swaps nthField
        // into this row when needed.
        layoutPanel.add(secondFieldCombo, "0,10,f,c");
        if (groups != null) {
            layoutPanel.add(resultPositionLabel, "0,12,l,c");
            layoutPanel.add(resultPositionCombo, "0,13,f,c");
        }

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 5));
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(cancelButton);

        JPanel south = new JPanel(new BorderLayout(0, 0));
        south.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        south.add(new JSeparator(), BorderLayout.NORTH);
        south.add(buttonPanel, BorderLayout.CENTER);

        getContentPane().add(layoutPanel, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        // Uses the look-and-feel popup border if one exists, else a titled border with empty text.
        Border border = UIManager.getBorder("PopupMenu.border");
        ((JComponent)getContentPane()).setBorder(border != null ? border : BorderFactory.createTitledBorder(""));
        // Enter confirms the dialog through the OK button.
        getRootPane().setDefaultButton(okButton);

        // Shared by both field combos; a null value, as in an empty combo, keeps the default
        // rendering.
        DefaultListCellRenderer renderer = new DefaultListCellRenderer() {

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                FieldVO field = (FieldVO)value;
                JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (field != null) {
                    label.setIcon(AHClientUtils.getIcon(field));
                    label.setText(field.getDisplayName(localized));
                }
                return label;
            }
        };
        // Example: fields [A, B] with a first field X not among them give the combo [X, A, B].
        Object[] first;
        if (firstFieldInList) {
            first = fields.toArray();
        } else {
            first = new Object[fields.size() + 1];
            first[0] = sum.getFirstField();
            if (fields.size() > 0) {
                System.arraycopy(fields.toArray(), 0, first, 1, fields.size());
            }
        }
        firstFieldCombo.setModel(new DefaultComboBoxModel(first));
        firstFieldCombo.setRenderer(renderer);

        Object[] second;
        // With no second field, the plain field list is used.
        if (secondFieldInList || sum.getSecondField() == null) {
            second = fields.toArray();
        } else {
            second = new Object[fields.size() + 1];
            second[0] = sum.getSecondField();
            if (fields.size() > 0) {
                System.arraycopy(fields.toArray(), 0, second, 1, fields.size());
            }
        }
        // The operation listener replaces this model with only the compatible fields once an
        // operation is selected.
        secondFieldCombo.setModel(new DefaultComboBoxModel(second));
        secondFieldCombo.setRenderer(renderer);

        // Starts with all operations; reloadOperations narrows the list to those offered for the
        // selected first field.
        operationCombo.setModel(new DefaultComboBoxModel(Operation.values()));
        operationCombo.setRenderer(new DefaultListCellRenderer() {

            // For operations that need an nth value, everything up to and including the first
            // space is replaced by an ordinal word: the P key for Percentile, the N key otherwise.
            // Text without a space is kept whole, because indexOf gives -1 and substring(0)
            // returns it unchanged.
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Operation operation = (Operation)value;
                String text = Msg.getMsg(operation.getI18nKey());
                if (operation.isNthRequired()) {
                    String ordinalKey = operation == Operation.Percentile ? "SumOperation.ordinalP" : "SumOperation.ordinalN";
                    text = Msg.getMsg(ordinalKey) + " " + text.substring(text.indexOf(' ') + 1);
                }
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });

        // Row 0 is the report-foot choice; row i+1 wraps group i with a 1-based label. The first
        // added row is selected by default, so the report foot stays chosen when the summary has
        // no group or its group is not found.
        if (groups != null) {
            DefaultComboBoxModel model = (DefaultComboBoxModel)resultPositionCombo.getModel();
            model.addElement(Msg.getMsg("SumDialog.ResultInReportFoot"));
            for (int i = 0; i < groups.size(); i++) {
                GroupVO group = groups.get(i);
                model.addElement(new LabeledValue(group, Msg.getMsg("SumDialog.Group") + (i + 1) + ": " + group.getField().getFullName()));
            }
            GroupVO currentGroup = sum.getGroup();
            if (currentGroup != null) {
                for (int i = 0; i < groups.size(); i++) {
                    if (currentGroup.equals(groups.get(i))) {
                        // The offset of 1 skips the report-foot row.
                        resultPositionCombo.setSelectedIndex(i + 1);
                        break;
                    }
                }
            }
        }

    }

    /* (non-Javadoc)
     * @see java.awt.Component#setLocation(int, int)
     */
    public void setLocation(int x, int y) {
        // Positions are clamped only while the dialog is hidden, so dragging is never limited.
        // Example: screen width 1920 and dialog width 300 turn x=1700 into 1619; x=-100 becomes 0,
        // but x=-400 is left as is. y is clamped at the bottom edge only.
        if (!isVisible()) {
            Dimension size = getSize();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            if (x < 0 && -x < size.width) {
                x = 0;
            }
            if (x + size.width >= screen.width) {
                x = screen.width - size.width - 1;
            }
            if (y + size.height >= screen.height) {
                y = screen.height - size.height - 1;
            }
        }
        super.setLocation(x, y);
    }

    /**
     * Bind all listeners.
     */
    private void bindListeners() {
        // ESC um den dialog zu schliessen
        KeyStroke closeDialog = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Bound with WHEN_IN_FOCUSED_WINDOW so Escape works from any control; it only disposes, so
        // confirmed stays false and the listener is not called.
        layoutPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(closeDialog, "escape");
        layoutPanel.getActionMap().put("escape", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // A new first field can change which operations apply, so the list is reloaded before the
        // name is regenerated.
        firstFieldCombo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                reloadOperations();
                updateAutoName();
            }
        });

        operationCombo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Rebuilds the second-field list from the fields that fit the first field under
                // this operation. It then shows either the second-field combo or nthField in row
                // 10; a negative getRow means the component is not in the panel yet. When neither
                // is needed, both are hidden and no swap is done.
                Operation operation = (Operation)((JComboBox)e.getSource()).getSelectedItem();
                List<FieldVO> comboModel = new ArrayList<FieldVO>();
                FieldVO field1 = (FieldVO)firstFieldCombo.getSelectedItem();
                for (FieldVO fieldVO : fields) {
                    if (isCompatible(field1, operation, fieldVO)) {
                        comboModel.add(fieldVO);
                    }
                }
                secondFieldCombo.setModel(new DefaultComboBoxModel(comboModel.toArray()));

                boolean twoFields = operation.isSecondFieldRequired();
                boolean hasNth = operation.isNthRequired();

                secondFieldCombo.setVisible(twoFields);
                nthField.setVisible(hasNth);

                if (twoFields || hasNth) {
                    if (twoFields && layoutPanel.getRow(secondFieldCombo) < 0) {
                        layoutPanel.remove(nthField);
                        layoutPanel.add(secondFieldCombo, "0,10,f,c");
                    } else if (hasNth && layoutPanel.getRow(nthField) < 0) {
                        layoutPanel.remove(secondFieldCombo);
                        layoutPanel.add(nthField, "0,10,f,c");
                    }
                    layoutPanel.revalidate();
                    layoutPanel.repaint();
                }
                updateAutoName();
            }
        });

        secondFieldCombo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                updateAutoName();
            }
        });

        autoNameCheck.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                // Ticking the box stores the typed name in the txt property; unticking restores
                // it. The name field is editable only while auto naming is off.
                boolean auto = e.getStateChange() == ItemEvent.SELECTED;
                if (auto) {
                    nameField.putClientProperty("txt", nameField.getText());
                } else {
                    Object oldValue = nameField.getClientProperty("txt");
                    if (oldValue instanceof String) {
                        nameField.setText(oldValue.toString());
                    }
                }
                nameField.setEnabled(auto == false);
                updateAutoName();
            }
        });

        // Edits to the nth value change the generated name; changedUpdate reports only attribute
        // changes, which do not affect the name.
        nthField.getDocument().addDocumentListener(new DocumentListener() {

            public void removeUpdate(DocumentEvent e) {
                updateAutoName();
            }

            public void insertUpdate(DocumentEvent e) {
                updateAutoName();
            }

            public void changedUpdate(DocumentEvent e) {
                //
            }

        });

        nameField.getDocument().addDocumentListener(new DocumentListener() {

            public void removeUpdate(DocumentEvent e) {
                Color color;
                // Empty, blank or duplicate names get the invalid color; otherwise the background
                // matches the field's enabled state.
                if (isNameAvailable(nameField.getText())) {
                    color = nameField.isEnabled() ? UIManager.getColor("TextField.background") : UIManager.getColor("TextField.inactiveBackground");
                } else {
                    color = FilterPage.NumberTextField.INVALID_COLOR;
                }
                nameField.setBackground(color);
            }

            public void insertUpdate(DocumentEvent e) {
                Color color;
                if (isNameAvailable(nameField.getText())) {
                    color = nameField.isEnabled() ? UIManager.getColor("TextField.background") : UIManager.getColor("TextField.inactiveBackground");
                } else {
                    color = FilterPage.NumberTextField.INVALID_COLOR;
                }
                nameField.setBackground(color);
            }

            public void changedUpdate(DocumentEvent e) {
                //
            }
        });

        ActionListener buttonListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // confirmed is set before the listener runs, so the listener can already call
                // getResult.
                if (e.getSource() == okButton) {
                    confirmed = true;
                    listener.actionPerformed(new ActionEvent(SumDialog.this, 0, "SumDialog"));
                }
                dispose();
            }

        };

        cancelButton.addActionListener(buttonListener);
        okButton.addActionListener(buttonListener);

        // Werte basteln
        firstFieldCombo.setSelectedItem(sum.getFirstField());
        operationCombo.setSelectedItem(sum.getOperation() != null ? sum.getOperation() : Operation.Count);
        secondFieldCombo.setSelectedItem(sum.getSecondField() != null ? sum.getSecondField() : sum.getFirstField());
        nthField.setText(String.valueOf(sum.getNth()));

        // Auto naming starts ticked only when the stored name equals the generated one; getName
        // must not return null. The next lines then put back the stored name and remember it in
        // txt, so unticking later restores it.
        autoNameCheck.setSelected(sum.getName().equals(SumVO.generateLocalizedName(sum, existingNames, localized, Locale.getDefault())));
        nameField.setText(sum.getName());
        nameField.putClientProperty("txt", nameField.getText());
        nameField.setToolTipText(nameField.getText());
    }

    private void reloadOperations() {
        // If the previous operation is in the new list it stays selected; otherwise the new
        // model's first operation is selected.
        Operation[] ops = SumVO.getOperations((FieldVO)firstFieldCombo.getSelectedItem(), false).toArray(new Operation[0]);
        DefaultComboBoxModel model = new DefaultComboBoxModel(ops);
        Object selection = operationCombo.getSelectedItem();
        operationCombo.setModel(model);
        operationCombo.setSelectedItem(selection);
    }

    /**
     * Check compatible input fields.
     *
     * @param field1 the first input field
     * @param operation the operation
     * @param field2 the second input field
     * @return <code>true</code>, if the fields are compatible
     */
    private boolean isCompatible(FieldVO field1, Operation operation, FieldVO field2) {
        // Only Correlation limits the second field, which must then have the same value type as
        // the first; every other operation accepts any field.
        switch (operation) {
            case Correlation:
                return field1.getValueType() == field2.getValueType();
            default:
                return true;
        }
    }

    private void updateAutoName() {
        // Does nothing unless auto naming is ticked; the name is generated from a summary built
        // from the current controls, and setting it reruns the name field's validity coloring.
        if (autoNameCheck.isSelected()) {
            nameField.setText(SumVO.generateLocalizedName(buildSum(), existingNames, localized, Locale.getDefault()));
        }
    }

    /**
     * Check if a given name is available.
     *
     * @param name the name
     * @return <code>true</code>, if the name is not null, not empty and not already in use
     */
    private boolean isNameAvailable(String name) {
        // Whitespace-only names are rejected, but the comparison uses the untrimmed text and is
        // case-sensitive, so "Sum " is available when "Sum" exists.
        if (name == null || name.trim().length() == 0) {
            return false;
        }
        for (String existingName : existingNames) {
            if (name.equals(existingName)) {
                return false;
            }
        }
        return true;
    }

    private SumVO buildSum() {
        // Builds a new summary from the controls each time. The name falls back to the original
        // summary's name when the typed one is not available. A second field is set only for
        // operations that need one, an nth value only for nth operations, with the original nth
        // used when the field holds no number. A group is set only when a group row is chosen, not
        // the report foot.
        SumVO s = new SumVO((FieldVO)firstFieldCombo.getSelectedItem(), Locale.getDefault(), localized);
        s.setName(isNameAvailable(nameField.getText()) ? nameField.getText() : sum.getName());
        s.setOperation((Operation)operationCombo.getSelectedItem());
        if (s.getOperation().isSecondFieldRequired()) {
            s.setSecondField((FieldVO)secondFieldCombo.getSelectedItem());
        } else if (s.getOperation().isNthRequired()) {
            Number nth = nthField.getNumberValue();
            s.setNth(nth != null ? nth.intValue() : sum.getNth());
        }
        if (groups != null) {
            Object position = resultPositionCombo.getSelectedItem();
            if (position instanceof LabeledValue) {
                s.setGroup((GroupVO)((LabeledValue)position).getValue());
            }
        }
        return s;
    }

    /**
     * Reads the dialog result.
     *
     * @return the summary (OK) or <code>null</code> (cancel)
     */
    public SumVO getResult() {
        // Built again on every call from the controls' current state.
        return confirmed ? buildSum() : null;
    }

    /**
     * Disables and hides the name fields.
     */
    public void disableEditing() {
        // Hides the name label, field and check box along with their rows 0 to 3, then resizes the
        // dialog to the smaller preferred height.
        fieldNameLabel.setEnabled(false);
        fieldNameLabel.setVisible(false);
        nameField.setEnabled(false);
        nameField.setVisible(false);
        autoNameCheck.setEnabled(false);
        autoNameCheck.setVisible(false);
        layoutPanel.setVisibleRows(false, new int[] {0, 1, 2, 3});

        Dimension size = getPreferredSize();
        setSize(Math.max(size.width, 200), size.height);
    }

    /**
     * Creates a dialog.
     *
     * @param owner the owner window
     * @param listener the OK listener
     * @param sum the initial summary
     * @param existingNames the list of existing names
     * @param fields the list of fields
     * @param groups the list of groups (may be <code>null</code>)
     * @param localized if <code>true</code>, the auto name is localized, otherwise it is
     *            anglicanized
     * @return the dialog
     */
    public static SumDialog createDialog(Window owner, ActionListener listener, SumVO sum, String[] existingNames, List<FieldVO> fields, List<GroupVO> groups, boolean localized) {
        // A Dialog owner uses the Dialog constructor; a Frame owner, or any other window or null,
        // uses the Frame constructor, with null passed for owners that are not frames.
        if (owner instanceof Dialog) {
            return new SumDialog((Dialog)owner, listener, sum, existingNames, fields, groups, localized);
        }
        Frame frame = owner instanceof Frame ? (Frame)owner : null;
        return new SumDialog(frame, listener, sum, existingNames, fields, groups, localized);
    }

}
