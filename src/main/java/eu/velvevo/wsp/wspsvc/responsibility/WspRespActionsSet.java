/*
 * A rule made of responsibility actions guarded by preconditions on an item. matchPreconditions
 * checks, in order, the roles returned for the item, a named workspace permission, the model code
 * of the item type, and that the given responsibilities have no users. executeActions then runs
 * each action, inside a fields-update batch when one can be opened. The protected add and set
 * methods fill in the restrictions and actions, and the triggerOnUpdate key marks the rule for
 * running on content updates.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.xul.HModuleXul;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.responsibility.IRespAspect;
import com.velvevo.src.feature.responsibility.SrcFeatureResponsibility;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.ILcAction;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WspRespActionsSet {

  public static final String TRIGGER_ON_UPDATE = "triggerOnUpdate";

  /**
   * Run in insertion order; null until the first addAction.
   */
  protected List<IRespAction> fActions;
  protected List<String> fRestrictTypes;
  /**
   * A single match among the item's roles is enough.
   */
  protected List<String> fRestrictCurrentUserRoles;
  /**
   * Responsibilities that must have no users for the rule to apply.
   */
  protected List<String> fRestrictRespIfEmpty;
  protected String fRestrictCurrentUserPerm;
  protected List<ILcAction> fPreActions;

  protected boolean fAddCurrentUser = false;;
  protected String[] fExcludeAccounts;
  protected String[] fExcludeMembersOfGroups;
  protected String[] fAddAccounts;

  protected boolean fTriggerOnUpdate;

  /**
   * Returns false at the first restriction that fails and true when none fails; restrictions left
   * null are skipped. pDialog is not read. Any exception, including the one for an undefined
   * permission, is rethrown wrapped.
   */
  public boolean matchPreconditions(IWspSrc pItem, IDialog pDialog) {
    try {
      // roles courant de l'user
      if (fRestrictCurrentUserRoles != null && !fRestrictCurrentUserRoles.isEmpty()) {
        RolesSet vItemRoles = SrcFeatureRoles.getRoles(pItem);
        // An item with no roles fails a role restriction outright.
        if (vItemRoles == null || vItemRoles.isEmpty()) {
          return false;
        }
        boolean vMatch = false;
        for (String vRole : fRestrictCurrentUserRoles) {
          if (vItemRoles.contains(vRole)) {
            vMatch = true;
            break;
          }
        }
        if (!vMatch) {
          return false;
        }
      }

      // permission requise sur l'item
      if (fRestrictCurrentUserPerm != null) {
        IHWorkspace vWsp = pItem.getWorkspace();
        IPermission vPerm = vWsp.getPermissionMgr().getIfExist(fRestrictCurrentUserPerm);
        if (vPerm == null) {
          // A permission name unknown to the workspace throws rather than returning false.
          throw LogMgr.newException("Permission '%s' not found on wsp %s", fRestrictCurrentUserPerm, vWsp.hGetCodeWorkspace());
        }
        if (!pItem.getWorkspace().hasPermission(vPerm, pItem)) {
          return false;
        }

      }
      // types possibles
      if (fRestrictTypes != null) {
        IItemType vItemType = pItem.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE);
        if (vItemType == null) {
          return false;
        }
        // The compared type code is the model of the item type's system.xul module; items without
        // that module never match.
        HModuleXul vModule = (HModuleXul) vItemType.getModule("system.xul");
        if (vModule == null) {
          return false;
        }
        String vCode = vModule.hGetModel(null);
        if (!fRestrictTypes.contains(vCode)) {
          return false;
        }
      }
      if (fRestrictRespIfEmpty != null && !fRestrictRespIfEmpty.isEmpty()) {
        for (String vResp : fRestrictRespIfEmpty) {
          // The aspect is fetched for each responsibility; without it the check is skipped and the
          // responsibility counts as empty.
          IRespAspect vRespAspect = pItem.getAspect(IRespAspect.TYPE);
          if (vRespAspect != null) {
            Collection vUsers = SrcFeatureResponsibility.getUsersForResp(pItem, vResp);
            if (vUsers != null && !vUsers.isEmpty()) {
              return false;
            }
          }
        }
      }
      return true;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  public void executeActions(IWspSrc pItem, IDialog pDialog) {
    // If updates are already pending, no new batch is opened, so the actions join the outer batch
    // and this method neither ends nor cancels it.
    IFieldsUpdaterAspect vUpdater = pItem.getAspect(IFieldsUpdaterAspect.TYPE);
    if (vUpdater != null && vUpdater.isUpdatesPending()) {
      vUpdater = null;
    }
    try {
      if (vUpdater != null) {
        vUpdater.startUpdateFields();
      }

      IRespAspect vRespAspect = pItem.getAspect(IRespAspect.TYPE);
      // Actions run only when the item has the responsibility aspect, and each one receives the
      // same item and dialog.
      if (vRespAspect != null && fActions != null && !fActions.isEmpty()) {
        Iterator vIterator = fActions.iterator();
        while (vIterator.hasNext()) {
          IRespAction vRespAction = (IRespAction) vIterator.next();
          vRespAction.updateResp(pItem, pDialog);
        }
      }
      if (vUpdater != null) {
        vUpdater.endUpdateFields();
      }

    } catch (Exception e) {
      // The batch opened here is cancelled before rethrowing, and the item URI is added to the
      // message.
      if (vUpdater != null) {
        vUpdater.cancelUpdateFields();
      }
      throw TunneledException.wrap(LogMgr.addMessage(e, "executeRule failed for : " + pItem.getSrcUri()));
    }
  }

  public boolean isTriggerOnUpdate() {
    return fTriggerOnUpdate;
  }

  /**
   * Only triggerOnUpdate is recognised; null, empty or other keys are ignored, and nothing here
   * resets the flag.
   */
  protected void addTriggerOnEvent(String pKeyEvent) {
    if (pKeyEvent == null || pKeyEvent.length() == 0) {
      return;
    }
    if (pKeyEvent.equals(TRIGGER_ON_UPDATE)) {
      fTriggerOnUpdate = true;
    }
  }

  protected void addRestrictIfEmpty(String pValue) {
    if (fRestrictRespIfEmpty == null) {
      fRestrictRespIfEmpty = new ArrayList<String>();
    }
    fRestrictRespIfEmpty.add(pValue);
  }

  protected void addRestrictCurrentUserRole(String pRole) {
    if (fRestrictCurrentUserRoles == null) {
      fRestrictCurrentUserRoles = new ArrayList<String>();
    }
    fRestrictCurrentUserRoles.add(pRole);
  }

  protected void addRestrictType(String pItemType) {
    if (fRestrictTypes == null) {
      fRestrictTypes = new ArrayList<String>();
    }
    fRestrictTypes.add(pItemType);
  }

  protected void addRestrictTypes(List<String> pItemTypes) {
    if (fRestrictTypes == null) {
      fRestrictTypes = new ArrayList<String>();
    }
    fRestrictTypes.addAll(pItemTypes);
  }

  protected void setRestrictCurrentUserPerm(String pPermName) {
    fRestrictCurrentUserPerm = pPermName;
  }

  protected void addAction(IRespAction pAction) {
    if (fActions == null) {
      fActions = new ArrayList<IRespAction>();
    }
    fActions.add(pAction);
  }
}
