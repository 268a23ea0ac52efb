package ee.belbevia.dogis.exception;

/**
 * This class is provided to receive server based exceptions
 */
public class ManagedServerException extends ManagedException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructs a <code>ManagedServerException</code> with no detail message.
   */
  public ManagedServerException() {
    super(Reason.SERVER, null);
  }

  /**
   * Constructs a <code>ManagedServerException</code> with the specified detail message.
   *
   * @param message the detail message (which is saved for later retrieval by the {@link #getMessage()} method)
   */
  public ManagedServerException(final String message) {
    super(Reason.SERVER, message);
  }

  /**
   * Constructs a <code>ManagedServerException</code> with the specified detail message and cause.
   *
   * @param message - the detail message (which is saved for later retrieval by the {@link #getMessage()} method)
   * @param cause   - the cause (which is saved for later retrieval by the {@link #getCause()} method). (A {@code null}
   *                value is permitted, and indicates that the cause is nonexistent or unknown.)
   */

  public ManagedServerException(final String message, final Throwable cause) {
    super(Reason.SERVER, message, cause);
  }
}
