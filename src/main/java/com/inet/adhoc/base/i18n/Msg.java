package com.inet.adhoc.base.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helper class for the language dependent messages of ad hoc, from the bundle
 * com.inet.adhoc.base.i18n.LanguageResources. A missing key gives <code>$key$</code>.
 */
public class Msg
{
    /**
     * @param msgID the message key
     * @return the message in the default locale
     */
    public static String getMsg( String msgID )
    {
        return getMsg( Locale.getDefault(), msgID );
    }

    /**
     * @param locale the locale of the message
     * @param msgID the message key
     * @return the message
     */
    public static String getMsg( Locale locale, String msgID )
    {
        try
        {
            return ResourceBundle.getBundle( "com.inet.adhoc.base.i18n.LanguageResources", locale ).getString( msgID );
        }
        catch( MissingResourceException e )
        {
            return '$' + msgID + '$';
        }
    }

    /**
     * @param msgID the message key of a {@link MessageFormat} pattern
     * @param msgParameter the parameters of the pattern
     * @return the formatted message in the default locale
     */
    public static String getMsg( String msgID, Object... msgParameter )
    {
        return getMsg( Locale.getDefault(), msgID, msgParameter );
    }

    /**
     * @param locale the locale of the message
     * @param msgID the message key of a {@link MessageFormat} pattern
     * @param msgParameter the parameters of the pattern
     * @return the formatted message
     */
    public static String getMsg( Locale locale, String msgID, Object... msgParameter )
    {
        return new MessageFormat( getMsg( locale, msgID ), locale ).format( msgParameter );
    }
}
