package com.inet.guilib.i18n;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Looks up the messages of the GUI library.
 */
public class MsgTest
{
    @Test
    public void missingKeyWithParameterGivesPlaceholder()
    {
        assertEquals( "$NoSuchKey$", Msg.getMsg( "NoSuchKey" ) );
        // The parameter appears in parentheses inside the dollar signs.
        assertEquals( "$NoSuchKey(Escape)$", Msg.getMsg( "NoSuchKey", "Escape" ) );
    }
}
