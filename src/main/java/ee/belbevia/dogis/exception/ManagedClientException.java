package ee.belbevia.dogis.exception;

/**
 * This class is provided to receive client based exceptions
 */
public class ManagedClientException extends ManagedException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructs a <code>ManagedClientException</code> with no detail message.
   */
  public ManagedClientException() {
    super(Reason.CLIENT, null);
  }

  /**
   * Constructs a <code>ManagedClientException</code> with the specified detail message.
   *
   * @param message the detail message (which is saved for later retrieval by the {@link #getMessage()} method)
   */
  public ManagedClientException(final String message) {
    super(Reason.CLIENT, message);
  }

  /**
   * Constructs a <code>ManagedClientException</code> with the specified detail message and cause.
   *
   * @param message - the detail message (which is saved for later retrieval by the {@link #getMessage()} method)
   * @param cause   - the cause (which is saved for later retrieval by the {@link #getCause()} method). (A {@code null}
   *                value is permitted, and indicates that the cause is nonexistent or unknown.)
   */
  public ManagedClientException(final String message, final Throwable cause) {
    super(Reason.CLIENT, message, cause);
  }
}
