package com.inet.guilib.i18n;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helper class for language dependent messages.
 */

public class Msg {

  private static HashMap<Locale, ResourceBundle> bundleCache = new HashMap<Locale, ResourceBundle>();

  /**
   * @param locale
   * @return an resourceBundle for message, or null if it is missing
   */
  private static ResourceBundle getBundle( Locale locale )
  {
    // The HashMap is not thread-safe, so every access goes through this lock. A missing bundle is
    // not cached, so each call tries the lookup again.
    synchronized( bundleCache ) {
      ResourceBundle bundle = bundleCache.get( locale );
      if( bundle != null ) {
        return bundle;
      }
      try {
        bundle = ResourceBundle.getBundle( "com.inet.guilib.i18n.LanguageResources", locale );
        bundleCache.put( locale, bundle );
      } catch( MissingResourceException e ) {
        return null;
      }
      return bundle;
    }
  }

  /**
   * @param msgID
   * @return the message string.
   */
  public static String getMsg( String msgID )
  {
    String string;
    try {
      // Without a bundle or key, the Throwable is caught and e.g. "foo" becomes "$foo$".
      string = getBundle( Locale.getDefault() ).getString( msgID );
    } catch( Throwable e ) {
      string = '$' + msgID + '$';
    }
    return string;
  }

  /**
   *
   * @param msgID the UId String
   * @return true if this key is valid
   */
  public static boolean hasMsg( String msgID )
  {
    try {
      // Also false when no bundle exists for the default locale.
      getBundle( Locale.getDefault() ).getString( msgID );
      return true;
    } catch( Throwable e ) {
      return false;
    }
  }

  /**
   * @param locale
   * @param msgID
   * @return the message string.
   */
  public static String getMsg( Locale locale, String msgID )
  {
    String string;
    try {
      string = getBundle( locale ).getString( msgID );
    } catch( Throwable e ) {
      string = '$' + msgID + '$';
    }
    return string;
  }

  /**
   * Get Message From Message ID
   *
   * @param msgID
   * @param msgParameter
   * @return the message string.
   */
  public static String getMsg( String msgID, Object... msgParameter )
  {
    return getMsg( Locale.getDefault(), msgID, msgParameter );
  }

  /**
   * Get Message From Message ID
   *
   * @param locale for the message
   * @param msgID
   * @param msgParameter
   * @return the message string.
   */
  public static String getMsg( Locale locale, String msgID, Object... msgParameter )
  {
    ResourceBundle bundle = null;
    try {
      // The bundle stays null on failure, so formatMessage falls back to a placeholder pattern.
      bundle = getBundle( locale );
    } catch( Throwable e ) {
      // ignore
    }
    return formatMessage( bundle, msgID, msgParameter );
  }

  private static String formatMessage( ResourceBundle bundle, String msgID, Object... msgPara )
  {
    String string;
    if( bundle != null && bundle.containsKey( msgID ) ) {
      string = bundle.getString( msgID );
    } else {
      // An unknown key builds a placeholder pattern. E.g. "save" with two arguments gives
      // "$save({0},{1})$", formatted to "$save(a,b)$"; with no arguments it gives "$save()$".
      StringBuilder pattern = new StringBuilder();
      pattern.append( msgID );

      pattern.append( '(' );
      for( int i = 0; i < msgPara.length; i++ ) {
        if( i > 0 ) {
          pattern.append( ',' );
        }
        pattern.append( '{' );
        pattern.append( i );
        pattern.append( '}' );
      }
      pattern.append( ')' );
      string = '$' + pattern.toString() + '$';
    }
    try {
      // the message pattern may be invalid for the given parameters
      string = MessageFormat.format( string, msgPara );
    } catch( Throwable e ) {
      // The fallback holds the exception text, the key and the raw arguments, e.g.
      // "$<exception>_save(a,b)$".
      StringBuilder sb = new StringBuilder();
      sb.append( '$' ).append( e.toString() ).append( '_' ).append( msgID ).append( '(' );
      for( int i = 0; i < msgPara.length; i++ ) {
        if( i > 0 ) {
          sb.append( ',' );
        }
        sb.append( msgPara[i] );
      }
      sb.append( ')' ).append( '$' );
      string = sb.toString();
    }
    return string;
  }
}
