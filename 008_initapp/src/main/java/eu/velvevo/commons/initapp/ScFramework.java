package eu.velvevo.commons.initapp;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;

/**
 * Informations globales du framework : nom de l'application, version, identifiants de build.
 */
public class ScFramework {

  public static final String SCNS = "http://www.utc.fr/ics/scenari/v3/core";

  public static final String REFURI = "refUri";

  /** L'identifiant de build courant. */
  public static final String BUILD_ID = "202511130256";

  /**  L'identifiant de la révision courante. */
  public static final String REV_ID = "cf13046126";

  /** Le nom de l'application courante. */
  private static String sAppName = "SCserver";

  /** La version courante du framework. */
  private static ScVersion sFrameworkVersion = ScVersion.UNDEFINED_VERSION;

  public static final String getAppName() {
    return sAppName;
  }

  public static final ScVersion getFrameworkVersion() {
    return sFrameworkVersion;
  }

  public static final void setFrameworkVersion(ScVersion pVersion) {
    ScVersion vNewVersion = pVersion == null ? ScVersion.UNDEFINED_VERSION : pVersion;
    // Null is stored as UNDEFINED_VERSION. The version may be set once, or set again to an equal
    // value. This is only checked when assertions are enabled.
    assert sFrameworkVersion.equals(ScVersion.UNDEFINED_VERSION) || vNewVersion.equals(sFrameworkVersion) : "Redefining framework version : " + sFrameworkVersion + " to " + vNewVersion;
    sFrameworkVersion = vNewVersion.lock();
    // Expose la version dans les propriétés système
    SystemProps.setProperty("scenari.version.major", Integer.toString(sFrameworkVersion.getMajorVersion()));
    SystemProps.setProperty("scenari.version.medium", Integer.toString(sFrameworkVersion.getMediumVersion()));
    SystemProps.setProperty("scenari.version.minor", Integer.toString(sFrameworkVersion.getMinorVersion()));
    SystemProps.setProperty("scenari.version.minor(str)", sFrameworkVersion.getMinorVersionStr());
  }

  public static final void setAppName(String pName) {
    sAppName = pName;
  }

  /**
   * Publie dans le log des infos sur le démarrage de l'application courante (application, JVM, OS).
   * @param pAppStartingInfos informations sur l'application à logger (qui est démarrée)
   * @param pAppStartingMsg un message additionnel (null pour ne pas le logger)
   */
  public static final void publishStartingLog(String pAppStartingInfos, String pAppStartingMsg) {
    // This return comes before the pool pop, so no pooled builder is taken when there is nothing
    // to log.
    if (pAppStartingInfos == null && pAppStartingMsg == null)
      return;

    // The pooled builder is handed back by getStringAndFreeStringBuilder below, so every path
    // after this line must reach that call.
    StringBuilder vSb = PoolBuffers.popStringBuilder();
    if (pAppStartingInfos != null && !pAppStartingInfos.isEmpty()) {
      vSb.append("================================================================================\n");
      vSb.append("Starting ").append(pAppStartingInfos);
      vSb.append(" on ").append(System.getProperty("java.vm.name"));
      vSb.append(" ").append(System.getProperty("java.vm.version"));
      vSb.append(" / ").append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.arch"));
    }
    if (pAppStartingMsg != null) {
      // The blank-line separator is added only when a header was written. An empty info string
      // writes no header.
      if (vSb.length() != 0)
        vSb.append("\n\n");
      vSb.append(pAppStartingMsg);
    }
    LogMgr.publishTrace(PoolBuffers.getStringAndFreeStringBuilder(vSb), ILogMsg.LogType.Info);
  }
}
