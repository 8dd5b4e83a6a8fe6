package eu.velvevo.commons.initapp;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;

/**
 * Les principaux paramètres du framework/application
 */
public class ScFramework {
  /**
   * L'URI de base (namespace) des éléments définis par le framework Scenari Core.
   */
  public static final String SCNS = "http://www.utc.fr/ics/scenari/v3/core";

  /**
   * L'attribut définissant les URI de fichier
   */
  public static final String REFURI = "refUri";
  
  /**
   * L'identifiant de la construction du framework (yyyyMMddHHmm).
   */
  public static final String BUILD_ID = "202601291541";

  /**
   * L'identifiant de la révision du framework.
   */
  public static final String REV_ID = "ad566f0c9d";

  /** Le nom de l'application courante  */
  private static String sAppName = "SCserver";
  
  /**
   * La version courante du framework Scenari
   */
  private static ScVersion sFrameworkVersion = ScVersion.UNDEFINED_VERSION;
  
  /** Le nom du SCbuilder  */
  public static final String SC_BUILDER = "sc-bd";
  
  /**
   * Le nom de l'application.
   * @return le nom de l'application.
   */
  public static final String getAppName() {
    return sAppName;
  }

  /**
   * La version courante du framework Scenari
   * @return la version courante du framework Scenari
   */
  public static final ScVersion getFrameworkVersion() {
    return sFrameworkVersion;
  }
  
  /** Définit la version courante du framework Scenari */
  public static final void setFrameworkVersion(ScVersion pVersion) {
    // A null version falls back to UNDEFINED_VERSION.
    ScVersion vNewVersion = pVersion == null ? ScVersion.UNDEFINED_VERSION : pVersion;
    // The version may be set only once; a later call must pass an equal version. This is only
    // checked when assertions are enabled.
    assert sFrameworkVersion.equals(ScVersion.UNDEFINED_VERSION) || vNewVersion.equals(sFrameworkVersion) : "Redefining framework version : "+sFrameworkVersion + " to "+ vNewVersion;
    sFrameworkVersion = vNewVersion.lock();
    // Each version component is also published as a system property, in string form.
    SystemProps.setProperty("scenari.version.major", Integer.toString(sFrameworkVersion.getMajorVersion()));
    SystemProps.setProperty("scenari.version.medium", Integer.toString(sFrameworkVersion.getMediumVersion()));
    SystemProps.setProperty("scenari.version.minor", Integer.toString(sFrameworkVersion.getMinorVersion()));
    SystemProps.setProperty("scenari.version.minor(str)", sFrameworkVersion.getMinorVersionStr());
  }

  /**
   * Définit le nom de l'application.
   * 
   * @param pName
   *          le nom de l'application.
   */
  public static final void setAppName(String pName) {
    // Storing the constant itself rather than pName lets isSCbuilder compare by reference.
    if (SC_BUILDER.equals(pName)) {
      sAppName = SC_BUILDER;
    } else {
      sAppName = pName;
    }
  }
  
  /**
   * Cette méthode ne teste que l'appel du SCbuilder.
   * 
   * @return <code>true</code> si c'est une configuration pour SCbuilder
   */
  public static final boolean isSCbuilder() {
    // Reference comparison holds because setAppName stores the SC_BUILDER instance whenever the
    // given name equals it.
    return sAppName == SC_BUILDER;
  }
  
  /** Publie dans les logs les informations de démarrage de l'application et de la JVM. */
  public static final void publishStartingLog(String pAppStartingInfos, String pAppStartingMsg) {
    // The return happens before a pooled buffer is taken, so nothing needs to be given back.
    if(pAppStartingInfos == null && pAppStartingMsg == null) {
      return;
    }
    StringBuilder vSb = PoolBuffers.popStringBuilder();
    if(pAppStartingInfos != null && !pAppStartingInfos.isEmpty()) {
      vSb.append("================================================================================\n");
      vSb.append("Starting ").append(pAppStartingInfos);
      vSb.append(" on ").append(System.getProperty("java.vm.name"));
      vSb.append(" ").append(System.getProperty("java.vm.version"));
      vSb.append(" / ").append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.arch"));
    }
    if(pAppStartingMsg != null) {
      // A blank line separates the message only when a header was written before it.
      if(vSb.length() != 0) {
        vSb.append("\n\n");
      }
      vSb.append(pAppStartingMsg);
    }    
    // This also returns the builder to the pool; vSb must not be used afterwards.
    LogMgr.publishTrace(PoolBuffers.getStringAndFreeStringBuilder(vSb), ILogMsg.LogType.Info);
  }
}
