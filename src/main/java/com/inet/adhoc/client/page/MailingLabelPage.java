/*
 * Shows the preset mailing label formats in a list and the label's size, gaps and margins in
 * number fields in inch, cm or mm, with a flag for across-then-down order. Label values are held
 * in twips and converted for display by twipsToUnit and back by unitToTwips. Selecting a preset
 * fills and locks the fields, while the custom entry unlocks them for editing. The unit field
 * records the unit the fields currently show: a unit change converts custom values or refills
 * preset ones. getUserChoices turns the fields back into a label, and setUserChoices restores a
 * stored one.
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.MailingLabelVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.client.AHWizard;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Page to display mailing labels dialog.
 */
public class MailingLabelPage extends PageComponent
{
    private JList labelList;

    /**
     * Order of the unit combo entries; the combo holds these Integer constants, and its renderer
     * turns them into localized unit names.
     */
    private Integer[] unitOptions = new Integer[]{ MailingLabelVO.UNIT_INCH, MailingLabelVO.UNIT_CM, MailingLabelVO.UNIT_MM };

    private JComboBox unitCombo;

    /**
     * Unit the number fields currently display. It is updated only after a unit change has been
     * applied, so convertFields can still read the old unit.
     */
    private int unit;

    private MailingLabelNumberField widthField;

    private MailingLabelNumberField heightField;

    private MailingLabelNumberField horizontalGapField;

    private MailingLabelNumberField verticalGapField;

    private MailingLabelNumberField topField;

    private MailingLabelNumberField leftField;

    private MailingLabelNumberField bottomField;

    private MailingLabelNumberField rightField;

    private JCheckBox rightDownCheckBox;

    /**
     * A Page to enter mailing label settings by user.
     * 
     * @param wizard the wizard used.
     */
    public MailingLabelPage( AHWizard wizard )
    {
        super( PageType.MailingLabel, wizard );
        labelList = new JList();
        unitCombo = new JComboBox( unitOptions );
        unit = MailingLabelVO.UNIT_CM;

        // Size and gap fields accept decimals; the four margin fields below are integer-only, so
        // margins show whole units, e.g. 1440 twips in mm is 25.4 and displays as 25.
        widthField = new MailingLabelNumberField( false );
        heightField = new MailingLabelNumberField( false );
        horizontalGapField = new MailingLabelNumberField( false );
        verticalGapField = new MailingLabelNumberField( false );
        topField = new MailingLabelNumberField( true );
        leftField = new MailingLabelNumberField( true );
        bottomField = new MailingLabelNumberField( true );
        rightField = new MailingLabelNumberField( true );

        rightDownCheckBox = new JCheckBox( Msg.getMsg( "mailingLabels.across_then_down" ) )
        {
            @Override
            public Insets getInsets()
            {
                // Drops the left inset so the check box lines up flush with the start of its
                // layout cell; top, bottom and right keep their defaults.
                Insets defaultInsets = super.getInsets();
                if ( defaultInsets != null )
                    return new Insets( defaultInsets.top, 0, defaultInsets.bottom, defaultInsets.right );
                return defaultInsets;
            }
        };

        widthField.setName( "fieldWidth" );
        heightField.setName( "fieldHeight" );
        horizontalGapField.setName( "fieldHorGap" );
        verticalGapField.setName( "fieldVerGap" );
        topField.setName( "fieldTop" );
        leftField.setName( "fieldLeft" );
        bottomField.setName( "fieldBottom" );
        rightField.setName( "fieldRight" );

        // The renderer below uses each entry's name as a message key, so the list shows localized
        // names rather than raw label names.
        labelList.setListData( MailingLabelVO.MAILING_LABELS );
        labelList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        labelList.setCellRenderer( new DefaultListCellRenderer()
            {
                @Override
                public Component getListCellRendererComponent( JList list, Object value, int index,
                                                               boolean isSelected, boolean cellHasFocus )
                    {
                    value = Msg.getMsg( ( (MailingLabelVO)value ).getName() );
                    return super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
                }
            } );

        // A preset fills the fields in the unit currently chosen in the combo and disables them.
        // The custom entry enables them and keeps whatever values they already hold. An empty
        // selection disables them.
        labelList.addListSelectionListener( new ListSelectionListener()
            {
                @Override
                public void valueChanged( ListSelectionEvent e )
                {
                    MailingLabelVO label = (MailingLabelVO)labelList.getSelectedValue();
                    boolean custom = isCustomLabel( label );
                    if ( label != null && !custom )
                    {
                        int unitType = ( (Integer)unitCombo.getSelectedItem() ).intValue();
                        fillFields( label, unitType );
                    }
                    setFieldsEnabled( custom );
                }
            } );

        unitCombo.setRenderer( new DefaultListCellRenderer()
            {
                @Override
                public Component getListCellRendererComponent( JList list, Object value, int index,
                                                               boolean isSelected, boolean cellHasFocus )
                    {
                    switch ( (Integer)value )
                    {
                        case MailingLabelVO.UNIT_INCH:
                            value = Msg.getMsg( "unit.inch" );
                        break;
                        case MailingLabelVO.UNIT_CM:
                            value = Msg.getMsg( "unit.cm" );
                        break;
                        case MailingLabelVO.UNIT_MM:
                            value = Msg.getMsg( "unit.mm" );
                        break;
                        default :
                        break;
                    }

                    return super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
                }
            } );

        // For a custom label the typed values are converted from the old unit to the new one. A
        // preset is refilled from its exact twips values, so switching units back and forth never
        // accumulates rounding.
        unitCombo.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    MailingLabelVO label = (MailingLabelVO)labelList.getSelectedValue();
                    int newUnit = ( (Integer)unitCombo.getSelectedItem() ).intValue();
                    try
                    {
                        if ( isCustomLabel( label ) )
                        {
                            convertFields( unit, newUnit );
                        }
                        else
                        {
                            if ( label != null )
                            {
                                fillFields( label, newUnit );
                            }
                        }
                    }
                    finally
                    {
                        // Runs in finally so the recorded unit follows the combo even if
                        // conversion throws.
                        unit = newUnit;
                    }
                }
            } );

        // The default locale's country picks the starting unit: inch for the US and Canada, cm
        // otherwise.
        String country = Locale.getDefault().getCountry();
        if ( Locale.US.getCountry().equals( country ) || Locale.CANADA.getCountry().equals( country ) )
        {
            unit = MailingLabelVO.UNIT_INCH;
        }
        // JComboBox fires an action event here, but no label is selected yet, so the listener only
        // stores the unit.
        unitCombo.setSelectedItem( unit );

        // column widths and row heights of the table layout
        double[][] layoutSize =
            new double[][]{ { TableLayout.PREFERRED, TableLayout.PREFERRED, 100, 50, TableLayout.PREFERRED,
                  TableLayout.PREFERRED },
                { TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
                  TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL } };
        TableComponent panel = new TableComponent( layoutSize );
        panel.setHGap( H_GAP );
        panel.setVGap( H_GAP );
        setLayout( new BorderLayout() );
        add( panel, BorderLayout.CENTER );

        // The label list spans column 0 across all seven rows; the last row uses FILL, so it takes
        // any extra height.
        panel.add( new JScrollPane( labelList ), "0,0,0,6,f,f" );

        panel.add( new JLabel( Msg.getMsg( "unit.unit" ) ), "1,0,l,c" );
        panel.add( unitCombo, "2,0,5,0,f,c" );

        panel.add( new JLabel( Msg.getMsg( "mailingLabels.width" ) ), "1,1,l,c" );
        panel.add( widthField, "2,1,l,c" );
        panel.add( new JLabel( Msg.getMsg( "mailingLabels.top" ) ), "4,1,l,c" );
        panel.add( topField, "5,1,l,c" );

        panel.add( new JLabel( Msg.getMsg( "mailingLabels.height" ) ), "1,2,l,c" );
        panel.add( heightField, "2,2,l,c" );
        panel.add( new JLabel( Msg.getMsg( "mailingLabels.left" ) ), "4,2,l,c" );
        panel.add( leftField, "5,2,l,c" );

        panel.add( new JLabel( Msg.getMsg( "mailingLabels.hGap" ) ), "1,3,l,c" );
        panel.add( horizontalGapField, "2,3,l,c" );
        panel.add( new JLabel( Msg.getMsg( "mailingLabels.bottom" ) ), "4,3,l,c" );
        panel.add( bottomField, "5,3,l,c" );

        panel.add( new JLabel( Msg.getMsg( "mailingLabels.vGap" ) ), "1,4,l,c" );
        panel.add( verticalGapField, "2,4,l,c" );
        panel.add( new JLabel( Msg.getMsg( "mailingLabels.right" ) ), "4,4,l,c" );
        panel.add( rightField, "5,4,l,c" );

        panel.add( rightDownCheckBox, "2,5,5,5,l,c" );
    }

    /**
     * Label dimensions and margins are stored in twips; each one is converted into the given unit
     * before display.
     */
    private void fillFields( MailingLabelVO label, int unit )
    {
        widthField.setNumber( twipsToUnit( label.getWidth(), unit ) );
        heightField.setNumber( twipsToUnit( label.getHeight(), unit ) );
        horizontalGapField.setNumber( twipsToUnit( label.getHGap(), unit ) );
        verticalGapField.setNumber( twipsToUnit( label.getVGap(), unit ) );
        topField.setNumber( twipsToUnit( label.getMargins().top, unit ) );
        leftField.setNumber( twipsToUnit( label.getMargins().left, unit ) );
        bottomField.setNumber( twipsToUnit( label.getMargins().bottom, unit ) );
        rightField.setNumber( twipsToUnit( label.getMargins().right, unit ) );
    }

    /**
     * Each value goes through twips from oldUnit to newUnit, e.g. 1 inch becomes 1440 twips and
     * then 2.54 cm. setValue is used here, so the margin fields are not truncated as they are by
     * setNumber.
     */
    private void convertFields( int oldUnit, int newUnit )
    {
        double newWidth = twipsToUnit( unitToTwips( widthField.getNumber().doubleValue(), oldUnit ), newUnit );
        widthField.setValue( newWidth );
        double newHeight = twipsToUnit( unitToTwips( heightField.getNumber().doubleValue(), oldUnit ), newUnit );
        heightField.setValue( newHeight );
        double newHGap = twipsToUnit( unitToTwips( horizontalGapField.getNumber().doubleValue(), oldUnit ), newUnit );
        horizontalGapField.setValue( newHGap );
        double newVGap = twipsToUnit( unitToTwips( verticalGapField.getNumber().doubleValue(), oldUnit ), newUnit );
        verticalGapField.setValue( newVGap );
        double newTop = twipsToUnit( unitToTwips( topField.getNumber().doubleValue(), oldUnit ), newUnit );
        topField.setValue( newTop );
        double newLeft = twipsToUnit( unitToTwips( leftField.getNumber().doubleValue(), oldUnit ), newUnit );
        leftField.setValue( newLeft );
        double newBottom = twipsToUnit( unitToTwips( bottomField.getNumber().doubleValue(), oldUnit ), newUnit );
        bottomField.setValue( newBottom );
        double newRight = twipsToUnit( unitToTwips( rightField.getNumber().doubleValue(), oldUnit ), newUnit );
        rightField.setValue( newRight );
    }

    /**
     * Null counts as not custom; a label is custom only when its name equals the custom label
     * name.
     */
    private boolean isCustomLabel( MailingLabelVO label )
    {
        return label != null && MailingLabelVO.CUSTOM_MAILING_LABEL_NAME.equals( label.getName() );
    }

    private void setFieldsEnabled( boolean enabled )
    {
        widthField.setEnabled( enabled );
        heightField.setEnabled( enabled );
        horizontalGapField.setEnabled( enabled );
        verticalGapField.setEnabled( enabled );
        topField.setEnabled( enabled );
        leftField.setEnabled( enabled );
        bottomField.setEnabled( enabled );
        rightField.setEnabled( enabled );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VO getUserChoices()
    {
        // commit edits of fields to get user choices
        Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // A JFormattedTextField updates its value only on commit, so the focused field is
        // committed first. If its text does not parse, the last committed value is kept.
        if ( comp instanceof MailingLabelNumberField )
        {
            try
            {
                ( (MailingLabelNumberField)comp ).commitEdit();
            }
            catch ( ParseException e1 )
            {
                // ignore
            }
        }

        // Null when nothing is selected; no default label is built in that case.
        MailingLabelVO label = (MailingLabelVO)labelList.getSelectedValue();
        if ( label != null )
        {
            if ( isCustomLabel( label ) )
            {
                // Custom values are converted from the displayed unit to twips and then truncated
                // by the int casts. Width and height are raised to at least 1 twip; gaps and
                // margins are not clamped.
                double width = unitToTwips( widthField.getNumber().doubleValue(), unit );
                double height = unitToTwips( heightField.getNumber().doubleValue(), unit );
                double hGap = unitToTwips( horizontalGapField.getNumber().doubleValue(), unit );
                double vGap = unitToTwips( verticalGapField.getNumber().doubleValue(), unit );

                double top = unitToTwips( topField.getNumber().doubleValue(), unit );
                double left = unitToTwips( leftField.getNumber().doubleValue(), unit );
                double bottom = unitToTwips( bottomField.getNumber().doubleValue(), unit );
                double right = unitToTwips( rightField.getNumber().doubleValue(), unit );
                Insets margins = new Insets( (int)top, (int)left, (int)bottom, (int)right );
                label = new MailingLabelVO( MailingLabelVO.CUSTOM_MAILING_LABEL_NAME, Math.max( 1, (int)width ),
                                            Math.max( 1, (int)height ), (int)hGap, (int)vGap, margins );
            }
            // For a preset, this changes the object taken from the list directly rather than a new
            // instance.
            label.setUnit( unit );
            label.setRightDown( rightDownCheckBox.isSelected() );
        }
        return label;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserChoices( VO userData )
    {
        // A null choice leaves the page as it is.
        MailingLabelVO label = (MailingLabelVO)userData;
        if ( label != null )
        {
            // The unit is set before the combo changes below. Selecting the stored unit then fires
            // the combo listener with old and new unit equal, so custom values convert to
            // themselves and a preset is refilled in the stored unit.
            unit = label.getUnit();
            
            if ( !isCustomLabel( label ) )
            {
                // Finds the preset by name; if no name matches, the list selection stays as it
                // was.
                int index = -1;
                for ( MailingLabelVO l : MailingLabelVO.MAILING_LABELS )
                {
                    index++;
                    if ( l.getName().equals( label.getName() ) )
                    {
                        labelList.setSelectedIndex( index );
                        break;
                    }
                }
            }
            else
            {
                // Selecting index 0 runs the selection listener first. fillFields then writes the
                // stored custom values over whatever that listener set.
                labelList.setSelectedIndex( 0 );
                fillFields( label, label.getUnit() );
            }

            unitCombo.setSelectedItem( label.getUnit() );
            rightDownCheckBox.setSelected( label.isRightDown() );
        }
    }

    /**
     * Convert twips values to another unit.
     * 
     * @param value the value in twips.
     * @param unit the target unit.
     * @return the value in the given unit.
     */
    public static double twipsToUnit( double value, int unit )
    {
        // Uses 1440 twips per inch and 2.54 cm per inch, e.g. 2880 twips gives 2 in, 5.08 cm or
        // 50.8 mm. An unknown unit returns the value unchanged.
        switch ( unit )
        {
            case MailingLabelVO.UNIT_INCH:
                value = value * 1.0 / 1440;
            break;
            case MailingLabelVO.UNIT_CM:
                value = value * ( 2.54 ) / 1440;
            break;
            case MailingLabelVO.UNIT_MM:
                value = value * ( 2.54 ) * ( 10 ) / 1440;
            break;
        }
        return value;
    }

    /**
     * Convert mailing label values in a given unit to twips.
     * 
     * @param value the value.
     * @param unit the unit used.
     * @return the value in twips.
     */
    public static double unitToTwips( double value, int unit )
    {
        // Inverse of twipsToUnit; mm is first scaled by 0.1 to cm, e.g. 25.4 mm gives 1440 twips.
        // An unknown unit returns the value unchanged.
        switch ( unit )
        {
            case MailingLabelVO.UNIT_INCH:
                value = value * ( 1440 );
            break;
            case MailingLabelVO.UNIT_CM:
                value = ( value * 1440 ) / ( 2.54 );
            break;
            case MailingLabelVO.UNIT_MM:
                value = ( value * 1440 ) * ( 0.1 ) / ( 2.54 );
            break;
        }
        return value;
    }

    /**
     * Text field to show a number of different type (integer vs. float).
     */
    private class MailingLabelNumberField extends JFormattedTextField
    {
        /**
         * When true, setNumber stores whole ints, so the field never shows a fraction.
         */
        private boolean integerOnly;

        /**
         * @param integer set to true, to accept integer only values.
         */
        public MailingLabelNumberField( boolean integer )
        {
            // Both formats come from the default locale, so decimal and grouping separators follow
            // it.
            super( integer ? NumberFormat.getIntegerInstance() : NumberFormat.getNumberInstance() );
            // Every minus sign is stripped from inserted text, so no negative value can be typed
            // or pasted.
            setDocument( new PlainDocument()
                {
                /**
                 * block inserting a - sign.
                 */
                    @Override
                    public void insertString( int offs, String str, AttributeSet a ) throws BadLocationException
                    {
                        if ( str != null )
                        {
                            str = str.replace( "-", "" );
                        }
                        super.insertString( offs, str, a );
                    }

                    /**
                     * block a - sign typed through the formatter's document filter.
                     */
                    @Override
                    public void replace( int offs, int length, String str, AttributeSet a ) throws BadLocationException
                    {
                        // Replacements (as done by the formatter's document filter) are stripped
                        // of minus signs as well, and a null string passes through unchanged.
                        super.replace( offs, length, str == null ? null : str.replace( "-", "" ), a );
                    }
                } );
            integerOnly = integer;
            setColumns( 10 );
        }

        /**
         * Set numeric value.
         * 
         * @param number of any type.
         */
        public void setNumber( double number )
        {
            // The cast truncates toward zero, e.g. 0.9 becomes 0.
            if ( integerOnly )
            {
                super.setValue( (int)number );
            }
            else
            {
                super.setValue( number );
            }
        }

        /**
         * Get the numeric value.
         * 
         * @return the value in the expected type.
         */
        public Number getNumber()
        {
            // Calls super.getValue because getValue is overridden to call this method; calling
            // getValue here would recurse.
            Object value = super.getValue();
            if ( value == null )
            {
                // An empty or uncommitted field reads as 0.0, so callers can use doubleValue
                // without a null check.
                return Double.valueOf( 0.0 );
            }
            return (Number)value;
        }

        /**
         * Same as getNumber().
         * {@inheritDoc}
         */
        @Override
        public Object getValue()
        {
            // Makes every caller of getValue get the same null-free Number as getNumber.
            return getNumber();
        }

    }
}
