/*
 * Makes one responsibility belong to a single account on a content node. It strips the
 * responsibility from every involved user, then grants it to the configured account or, when none
 * is set and currentAccount is true, to the dialog's context user.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;

import java.util.Collection;

import org.xml.sax.Attributes;

public class RespActionReplaceSingleResp implements IRespAction {

  protected String fNewUser;
  protected String fResp;
  /**
   * Boolean rather than boolean: it is null when built by the constructors, and only Boolean.TRUE
   * enables the context-user fallback.
   */
  protected Boolean fCurrentUser;

  public RespActionReplaceSingleResp(String pResp, String pNewUser) {
    fResp = pResp;
    fNewUser = pNewUser;
  }

  public RespActionReplaceSingleResp() {
  }

  @Override
  public void updateResp(ISrcContent pSrcNode, IDialog pDialog) {
    IRespAspect vRespAspect = pSrcNode.getAspect(IRespAspect.TYPE);
    if (vRespAspect != null && fResp != null) {
      Collection<IInvolvedUser> vList = vRespAspect.getInvolvedUsers();
      for (IInvolvedUser vInvolvedUser : vList) {
        String[] vResps = vInvolvedUser.getUserResponsibilities();
        // E.g. responsibilities {a,b} with fResp b give offset 1, and the splice is called with
        // offset 1, count 1 and nothing to insert.
        int vOffsetIndex = ArrayUtils.indexOf(vResps, fResp);
        if (vOffsetIndex >= 0) {
          vInvolvedUser.setUserResponsibilities((String[]) ArrayUtils.splice(vResps, vOffsetIndex, 1, new String[] {}));
        }
      }

      String vAccount = fNewUser;
      // An empty account is treated like null, so an empty code attribute still allows the
      // fallback.
      if ((vAccount == null || vAccount.isEmpty()) && Boolean.TRUE.equals(fCurrentUser)) {
        vAccount = pDialog.getContextUser().getAccount();
      }
      if (vAccount != null && !vAccount.isEmpty()) {
        // findUser throws a wrapped exception for an unknown account, after the removals above
        // have already been applied.
        IUser vUser = RespActionUpdateUser.findUser(pDialog.getUniverse(), vAccount);
        String[] vRespArr = new String[] { fResp };
        vRespAspect.updateInvolvedUser(vUser, vRespArr, null);
      }
    }
  }

  protected void setUser(String pAccount) {
    fNewUser = pAccount;
  }

  @Override
  public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
    fResp = pAttributes.getValue("resp");
    // The new account is read from the code attribute.
    fNewUser = pAttributes.getValue("code");
    fCurrentUser = Options.isTrue(pAttributes.getValue("currentAccount"));
  }

}
