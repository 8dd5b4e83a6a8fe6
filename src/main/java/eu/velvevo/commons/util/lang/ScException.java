package eu.velvevo.commons.util.lang;

/**
 * An unchecked exception of the framework.
 */
public class ScException extends RuntimeException {

  public ScException(String pMessage) {
    super(pMessage);
  }

  public ScException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
