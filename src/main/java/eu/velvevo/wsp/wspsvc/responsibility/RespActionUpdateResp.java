/*
 * Adds or withdraws one responsibility for lists of accounts on a content node. Involved users
 * named in the add list get the responsibility if they lack it, and those in the remove list lose
 * it. Every remaining account to add, including the context user when addCurrentAccount is set, is
 * then passed to updateInvolvedUser with just that responsibility.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.xml.sax.Attributes;

public class RespActionUpdateResp implements IRespAction {

  protected String fResp;
  protected String[] fUsersToAdd;
  protected String[] fUsersToRemove;
  /**
   * The context user is added only to the creation list, which the loop prunes only for accounts
   * in fUsersToAdd, so that account is always passed to updateInvolvedUser.
   */
  protected boolean fAddCurrentUser = false;

  public RespActionUpdateResp(String pResp, String[] pUsersToAdd, String[] pUsersToRemove) {
    fResp = pResp;
    fUsersToAdd = pUsersToAdd;
    fUsersToRemove = pUsersToRemove;
  }

  public RespActionUpdateResp() {
  }

  @Override
  public void updateResp(ISrcContent pSrcNode, IDialog pDialog) {
    IRespAspect vRespAspect = pSrcNode.getAspect(IRespAspect.TYPE);
    if (vRespAspect != null && fResp != null) {

      Collection<IInvolvedUser> vList = vRespAspect.getInvolvedUsers();
      // Copied into an ArrayList because Arrays.asList is fixed-size and the loop removes entries.
      List<String> vUsersToCreate = fUsersToAdd != null ? new ArrayList<>(Arrays.asList(fUsersToAdd)) : new ArrayList<String>();
      if (fAddCurrentUser) {
        vUsersToCreate.add(pDialog.getContextUser().getAccount());
      }
      for (IInvolvedUser vInvolvedUser : vList) {
        String[] vResps = vInvolvedUser.getUserResponsibilities();

        // Rebuilt identically for each involved user; only membership is tested.
        HashSet<String> vUsersToAdd = new HashSet<>();
        if (fUsersToAdd != null) {
          for (int ii = 0; ii < fUsersToAdd.length; ii++) {
            vUsersToAdd.add(fUsersToAdd[ii]);
          }
        }
        if (!vUsersToAdd.isEmpty()) {
          int vOffsetUser = ArrayUtils.indexOf(vUsersToAdd.toArray(), vInvolvedUser.getInvolvedAccount());
          if (vOffsetUser >= 0) {
            if (ArrayUtils.indexOf(vResps, fResp) < 0) {
              // Called with offset 0, count 0 and fResp, inserting it at the front; the indexOf
              // guard avoids a duplicate entry.
              vInvolvedUser.setUserResponsibilities((String[]) ArrayUtils.splice(vResps, 0, 0, new String[] { fResp }));
            }
            // Already involved: no need to create it afterwards
            vUsersToCreate.remove(vInvolvedUser.getInvolvedAccount());
          }
        }

        if (fUsersToRemove != null) {
          if (ArrayUtils.indexOf(fUsersToRemove, vInvolvedUser.getInvolvedAccount()) >= 0) {
            // Looks in vResps as it was read before the add step for this user, not in the array
            // just set above.
            int vOffsetResp = ArrayUtils.indexOf(vResps, fResp);
            if (vOffsetResp >= 0) {
              vInvolvedUser.setUserResponsibilities((String[]) ArrayUtils.splice(vResps, vOffsetResp, 1, new String[] {}));
            }
          }
        }

      }

      if (vUsersToCreate != null) {
        // Allocated on first use and shared by every created account.
        String[] vResps = null;
        for (String vAccount : vUsersToCreate) {
          if (vAccount != null) {
            if (vResps == null) {
              vResps = new String[] { fResp };
            }
            // E.g. adds a,b with only a involved: a is updated in the loop and dropped from the
            // list, so only b reaches this call.
            vRespAspect.updateInvolvedUser(RespActionUpdateUser.findUser(pDialog.getUniverse(), vAccount), vResps, null);
          }
        }
      }

    }
  }

  @Override
  public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
    fResp = pAttributes.getValue("resp");
    // adds and removes are string lists parsed by ObjectConverter.
    fUsersToAdd = ObjectConverter.getStringList(pAttributes.getValue("adds"));
    fAddCurrentUser = Options.isTrue(pAttributes.getValue("addCurrentAccount"));
    fUsersToRemove = ObjectConverter.getStringList(pAttributes.getValue("removes"));
  }

}
