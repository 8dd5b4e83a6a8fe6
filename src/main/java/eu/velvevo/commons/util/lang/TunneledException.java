package eu.velvevo.commons.util.lang;

/**
 * Carries a checked exception through code that may not throw it.
 */
public class TunneledException extends RuntimeException {

  protected TunneledException(Throwable pCause) {
    super(pCause.getMessage(), pCause);
  }

  /** The exception itself when unchecked, else wrapped. */
  public static RuntimeException wrap(Throwable pE) {
    if (pE instanceof RuntimeException) return (RuntimeException) pE;
    if (pE instanceof Error) throw (Error) pE;
    return new TunneledException(pE);
  }

  /** The tunneled exception, or pE itself. */
  public static Throwable unwrap(Throwable pE) {
    return pE instanceof TunneledException ? pE.getCause() : pE;
  }
}
