/*
 * Admin service for workspaces: it creates SvcAdminWspDialog dialogs and holds a system user for
 * migrations and a cache-control value for resources. checkPermOnWspDef checks a permission
 * against the roles on a workspace definition's root content, and only when enhanced security is
 * on. buildWspSenderStatus maps a definition and its handler's state to a status reported to
 * callers.
 */
package eu.velvevo.wsp.service.adminwsp;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserSystem;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.service.SvcWspBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SvcAdminWsp extends SvcWspBase {

  public static enum EWspSenderStatus {
    ok, loading, notLoaded, failed, failedNoData, noWsp
  }
  
  /**
   * Returns without checking for a null definition, when enhanced security is off, or for a super
   * admin; otherwise the roles of the root content node are passed to the universe's permission
   * check.
   */
  public static void checkPermOnWspDef(@Nullable IWspDefinition pWspDef, @NotNull IUniverse pUniverse, @NotNull IPermission pPerm) throws ScSecurityError {
    if(pWspDef == null)return;
    if(ScSecurity.isEnhancedSecurity()) {
      if(ThreadUser.getUser().isSuperAdmin()) 
        return;
      pUniverse.getExtPoints().checkPermission(pPerm, SrcFeatureRoles.getRoles(pWspDef.getSrcRootContent()));
    }
  }
  
  public static EWspSenderStatus buildWspSenderStatus(@Nullable IWspDefinition pWspDef, @Nullable IWspHandler pWspHandler, boolean pCanBeNotLoaded) {
    if(pWspDef == null) 
      return EWspSenderStatus.noWsp;
    ISrcNode vSrcNode = pWspDef.getSrcRootContent();
    // A root node that has an alternate file path aspect but null content gives failedNoData. This
    // test comes before any handler test, so it applies even to a loaded workspace.
    if(vSrcNode.getAspect(SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE) != null && vSrcNode.getContentStatus() == ISrcNode.STATUS_NULL)
      return EWspSenderStatus.failedNoData;
    // Unless not-loaded is allowed, a missing handler is reported as noWsp, the same as a missing
    // definition.
    if(!pCanBeNotLoaded && pWspHandler == null)
      return EWspSenderStatus.noWsp;
    IWspHandler.EWspHandlerStatus vStatus = pWspHandler != null ? pWspHandler.getStatus() : null;
    // For example, a null handler with pCanBeNotLoaded true gives notLoaded, handler status failed
    // gives failed, ok gives ok, and any other status gives loading.
    return 
        //notLoaded
        vStatus == null && pCanBeNotLoaded ? EWspSenderStatus.notLoaded 
        //failed
        :vStatus == IWspHandler.EWspHandlerStatus.failed ? EWspSenderStatus.failed
        //ok
        :vStatus == IWspHandler.EWspHandlerStatus.ok ? EWspSenderStatus.ok 
        //loading
        :EWspSenderStatus.loading;
  }

  
  /**
   * Defaults to a system user named migration.
   */
  protected UserSystem fMigrationUser = new UserSystem("migration");
  protected String fResCacheControl = "";
  
  @Override
  public ISvcDialog newDialog() {
    return new SvcAdminWspDialog(this);
  }

  public UserSystem getMigrationUser() {
    return fMigrationUser;
  }
  
  public void setMigrationSystemUser(String pAccount) {
    // A null or empty account clears the migration user, so getMigrationUser then returns null.
    if(pAccount == null || pAccount.length() == 0) { 
      fMigrationUser = null;
    } else {
      fMigrationUser = new UserSystem(pAccount);
    }
  }

  public String getResCacheControl() {
    return fResCacheControl;
  }

  public void setResCacheControl(String pResCacheControl) {
    fResCacheControl = pResCacheControl;
  }
  
}
