package eu.velvevo.commons.security;

/**
 * Thrown when the current user lacks a permission.
 */
public class ScSecurityError extends SecurityException {
  public ScSecurityError(String pMessage) {
    super(pMessage);
  }
}
