/*
 * Defines delimiter sets and precompiled split patterns for breaking text and search conditions
 * into tokens.
 */
package com.inet.shared.search;

import java.util.regex.Pattern;

/**
 * Constants used in the search.
 */
public class SearchConstants {

  public static final String HTML_ELLIPSIS = "&hellip;";
  public static final String NEWLINE_RETURN_TAB = "\n\r\t";

  private static final String NON_BREAKING_SPACE = String.valueOf( (char)160 );

  /**
   * Escaped for use inside a regex character class, so characters such as ., ^, \, [ and ] match
   * literally.
   */
  private static final String REGEX_DELIMITERS = NON_BREAKING_SPACE + " \\.!?_<>§$%&,#'´`\\^|+*~\"/\\\\()\\[\\]={};@-";

  public static final String DELIMITERS = NON_BREAKING_SPACE + " !?_<>§$%&,:#'´`^|+*~\"/\\()[]={};@-";

  /**
   * Adds colon, newline, carriage return and tab to the shared set; the search-condition pattern
   * lacks them, so "a:b" stays one condition token.
   */
  public static final String TEXT_TOKENIZER_SPLIT_REGEX = "[:" + NEWLINE_RETURN_TAB + REGEX_DELIMITERS + "]";
  public static final Pattern TEXT_TOKENIZER_SPLIT_PATTERN = Pattern.compile( TEXT_TOKENIZER_SPLIT_REGEX );

  public static final String SEARCH_CONDITION_SPLIT_REGEX = "[" + REGEX_DELIMITERS + "]";
  public static final Pattern SEARCH_CONDITION_SPLIT_PATTERN = Pattern.compile( SEARCH_CONDITION_SPLIT_REGEX );
}
