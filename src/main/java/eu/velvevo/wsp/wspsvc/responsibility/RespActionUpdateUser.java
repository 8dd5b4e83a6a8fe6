/*
 * Applies fixed responsibility additions and removals to a single account on a content node. It
 * also provides the account lookup shared by the other responsibility actions.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.responsibility.IRespAspect;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.universe.IUniverse;

import org.xml.sax.Attributes;

public class RespActionUpdateUser implements IRespAction {

  protected String fUser;
  protected String[] fRespsToAdd;
  protected String[] fRespsToRemove;

  /**
   * Resolves an account through the universe's user manager. A missing user and any lookup failure
   * both surface as a wrapped exception that names the account.
   */
  public static IUser findUser(IUniverse pUniverse, String pAccount) {
    try {
      IUser vUser = pUniverse.getUserMgr().getUser(pAccount);
      if (vUser == null) {
        throw new ScException("User not found.");
      }
      return vUser;
    } catch (Exception e) {
      throw TunneledException.wrap(LogMgr.addMessage(e, "Unable to find user '" + pAccount + "'."));
    }
  }

  public RespActionUpdateUser(String pUser, String[] pRespsToAdd, String[] pRespsToRemove) {
    fUser = pUser;
    fRespsToAdd = pRespsToAdd;
    fRespsToRemove = pRespsToRemove;
  }

  public RespActionUpdateUser() {
  }

  @Override
  public void updateResp(ISrcContent pSrcNode, IDialog pDialog) {
    IRespAspect vRespAspect = pSrcNode.getAspect(IRespAspect.TYPE);
    if (vRespAspect != null) {
      // The user is looked up before updateInvolvedUser, so an unknown account throws before the
      // aspect is touched.
      vRespAspect.updateInvolvedUser(RespActionUpdateUser.findUser(pDialog.getUniverse(), fUser), fRespsToAdd, fRespsToRemove);
    }
  }

  @Override
  public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
    // The account comes from the resp attribute, while adds and removes list responsibilities.
    fUser = pAttributes.getValue("resp");
    fRespsToAdd = ObjectConverter.getStringList(pAttributes.getValue("adds"));
    fRespsToRemove = ObjectConverter.getStringList(pAttributes.getValue("removes"));
  }

}
