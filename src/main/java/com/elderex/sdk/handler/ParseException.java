package com.elderex.sdk.handler;

/**
 * Indicate a problem during parse
 */
public final class ParseException extends Exception {
  /**
   * Exception is Serializable, so a fixed id keeps serialized forms compatible.
   */
  private static final long serialVersionUID = 1L;
}
