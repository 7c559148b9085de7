package com.zalvono.sql;

import java.util.regex.Pattern;

/**
 * A collection of SQL validation patterns.
 */
public class SQLValidations {
  /**
   * Needs one column name, whitespace, then a word made only of these letters, as in "u.name
   * DESC". A bare column or a comma list is rejected.
   */
  private static final Pattern orderByPattern = Pattern.compile("[a-zA-Z_0-9.]+\\s+[adescADESC]+");
  /**
   * "%" is accepted too, and in both patterns.
   */
  private static final Pattern alphaNumericWithSpacesPattern = Pattern.compile("[a-zA-Z_0-9.\\s%]+");
  private static final Pattern alphaNumericNoSpacesPattern = Pattern.compile("[a-zA-Z_0-9.%]+");

  /**
   * Validates an alpha-numeric string. An isEmpty check should also be done before calling validate (if you care about isEmpty).
   *
   * @param input             The input String.
   * @param defaultIfInvalid  The default String returned if the input is invalid.
   * @param allowWhitespace Whether or not whitespace is allowed. TRUE - allowed, FALSE - not allowed.
   * @return The input if allowed and the default String return if not.
   */
  public static String validateAlphaNumeric(String input, String defaultIfInvalid, boolean allowWhitespace) {
    // matches() must cover the whole input. A null input throws NullPointerException from matcher.
    if ( !allowWhitespace && alphaNumericNoSpacesPattern.matcher(input).matches() ) {
      return input;
    } else if ( allowWhitespace && alphaNumericWithSpacesPattern.matcher(input).matches() ) {
      return input;
    } else {
      return defaultIfInvalid;
    }
  }

  /**
   * Validate that a String is a valid OrderBy clause.
   *
   * @param orderByToAttempt The attempting orderby string.
   * @param defaultIfInvalid The default String to return if orderByToAttempt does not validate.
   * @return Either orderByToAttempt or defaultIfInvalid based off of the pattern matching.
   */
  public static String validateOrderBy(String orderByToAttempt, String defaultIfInvalid) {
    if ( orderByPattern.matcher(orderByToAttempt).matches() ) {
      return orderByToAttempt;
    } else {
      return defaultIfInvalid;
    }
  }
}
