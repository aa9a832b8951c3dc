package com.teltatec.tt.cdr.data.out.pds.exception;

/**
 * BadRefreshTokenException is thrown when an issue occurs
 * with the fetching refresh tokens.
 *
 */
public class BadRefreshTokenException extends Exception {
  /**
   * SerialVersionUID for serialization.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructs a new BadRefreshTokenException exception with the specified detail message and cause.
   * @param msg The detail message.
   * @param e The cause.
   */
  public BadRefreshTokenException(final String msg, final Throwable e) {
    // Keeps the underlying failure as the cause so callers can still see why fetching the refresh
    // token went wrong.
    super(msg, e);
  }

  /**
   * Constructs a new BadRefreshTokenException exception with the specified detail message.
   * @param msg The detail message.
   */
  public BadRefreshTokenException(final String msg) {
    // Used when there is no underlying exception, only a message describing the problem.
    super(msg);
  }
}
