package ee.belbevia.dogis.exception;

import java.io.IOException;

/**
 * This class is provided to perform safe error logging on higher levels.
 */
public abstract class ManagedException extends IOException {

  private final Reason offender;

  /**
   * Enum which describes by who etc. exception were caused
   */
  public enum Reason {
    CLIENT("Client"),
    SERVER("Server");

    private final String str;

    Reason(final String str) {
      this.str = str;
    }

    @Override
    public String toString() {
      return str;
    }
  }

  protected ManagedException(final Reason offender, final String message) {
    super(message);
    this.offender = offender;
  }

  protected ManagedException(final Reason offender, final String message, final Throwable cause) {
    super(message, cause);
    this.offender = offender;
  }

  /**
   * Gets offender - because of what this exeception was causad
   *
   * @return See {@link ManagedException#offender}
   */
  public Reason getOffender() {
    return this.offender;
  }
}
