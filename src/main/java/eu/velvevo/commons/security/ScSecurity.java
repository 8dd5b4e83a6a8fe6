package eu.velvevo.commons.security;

/**
 * Security settings of the program. Enhanced security is on when the system property
 * <code>scserver.security.enhanced</code> is "true".
 */
public class ScSecurity {
  public static boolean isEnhancedSecurity() {
    return Boolean.getBoolean("scserver.security.enhanced");
  }
}
