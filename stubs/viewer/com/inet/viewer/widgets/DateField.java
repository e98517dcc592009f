package com.inet.viewer.widgets;

import java.awt.Color;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Stand-in for the i-net report viewer library's <code>DateField</code>: a text field for a date, or a date with
 * time, in the format of the default locale.
 */
public class DateField extends JFormattedTextField
{
    private static final Color INVALID_COLOR = new Color( 255, 179, 179 );

    private boolean backgroundValidate;

    /**
     * Creates a field for a date.
     */
    public DateField()
    {
        this( false );
    }

    /**
     * @param withTime true for a date with time
     */
    public DateField( boolean withTime )
    {
        super( withTime ? DateFormat.getDateTimeInstance() : DateFormat.getDateInstance() );
        setFocusLostBehavior( COMMIT );
        getDocument().addDocumentListener( new DocumentListener()
        {
            @Override
            public void insertUpdate( DocumentEvent e )
            {
                updateBackground();
            }

            @Override
            public void removeUpdate( DocumentEvent e )
            {
                updateBackground();
            }

            @Override
            public void changedUpdate( DocumentEvent e )
            {
                // nothing
            }
        } );
    }

    /**
     * @param date the date to show
     */
    public void setDate( Date date )
    {
        setValue( date );
    }

    /**
     * @param validate true to mark text that is not a valid date with the background color
     */
    public void setBackgroundValidate( boolean validate )
    {
        backgroundValidate = validate;
        updateBackground();
    }

    /**
     * Marks the field if its text is not a date.
     */
    private void updateBackground()
    {
        boolean valid = true;
        if( backgroundValidate && !getText().isEmpty() )
        {
            try
            {
                getFormatter().stringToValue( getText() );
            }
            catch( ParseException e )
            {
                valid = false;
            }
        }
        String key = isEnabled() ? "TextField.background" : "TextField.inactiveBackground";
        setBackground( valid ? UIManager.getColor( key ) : INVALID_COLOR );
    }
}
