/*
 * Workspace service holding responsibility definitions and rule sets, filled through addResp and
 * addRespAction. initAndLinkSvcs registers the service as an update hook on the workspace only if
 * some rule triggers on update. Each content update of an item with the responsibility aspect then
 * runs every matching rule with a dialog built for the current thread user. getSrcRespStatus
 * reports Error as soon as one definition rejects a node.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.m.bdp.context.ClientId;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.responsibility.IRespAspect;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.hooks.IUpdateItemHook;
import eu.velvevo.wsp.wspsvc.IWspService;
import eu.velvevo.wsp.wspsvc.WspSvcBase;

import java.util.HashSet;

public class WspSvcResp extends WspSvcBase implements IUpdateItemHook {

  public final static String SVCCODE_responsibilities = "responsibilities";

  /**
   * HashSets, so definitions are checked and rules run in no defined order.
   */
  protected HashSet<WspResp> fResps = new HashSet<>();
  protected HashSet<WspRespActionsSet> fRespActions = new HashSet<>();

  public WspSvcResp(String pSvcCode) {
    super(pSvcCode);
  }

  @Override
  public IWspService.IWspServiceInternal overrideService(IWspService.IWspServiceInternal pSvc, IWspService.IWspServiceInternal.ECloneAndInitFrom pCloneAndInitFrom) {
    return super.overrideService(pSvc, pCloneAndInitFrom);
  }
  
  @Override
  public void initAndLinkSvcs() {
    // The hook is registered once, however many rules trigger on update.
    boolean vAddUpdateItemHook = false;
    for (WspRespActionsSet vRespRule : fRespActions) {
      if (vRespRule.isTriggerOnUpdate()) {
        vAddUpdateItemHook = true;
      }
    }
    if (vAddUpdateItemHook) {
      fWsp.registerHook(IUpdateItemHook.class, this);
    }
  }

  @Override
  public void writeXml(IXmlWriter pWriter) throws Exception {
    // Only code and type are written; definitions and rules are not serialised here.
    pWriter.writeStartTag("service");
    pWriter.writeAttribute("code", fCode);
    pWriter.writeAttribute("type", fInitType);
    pWriter.writeEndOpenTag();

    pWriter.writeCloseTag("service");
  }

  public ISvcDialog newDialog() {
    return new WspSvcRespDialog(this);
  }

  @Override
  protected WspSvcResp clone(IWspService.IWspServiceInternal.ECloneAndInitFrom pCloneAndInitFrom) throws CloneNotSupportedException {
    return (WspSvcResp) super.clone();
  }


  @Override
  public void onBeforeUpdateItem(IItem pItem, UpdateOrigin pOrigin) {
    // Only content updates trigger rules, and items without the responsibility aspect are skipped.
    if (pOrigin != UpdateOrigin.contentUpdate) {
      return;
    }
    if (pItem.getSrcNode().getAspect(IRespAspect.TYPE) == null) {
      return;
    }
    for (WspRespActionsSet vRespRule : fRespActions) {
      // matchPreconditions does not read its dialog, so null is passed.
      if (vRespRule.isTriggerOnUpdate() && vRespRule.matchPreconditions(pItem.getSrcNode(), null)) {
        IRepository vRepos = pItem.getWorkspace().hGetRepository();
        try {
          ISvcDialog vDialog = this.newDialog();
          // The context carries the thread's user and this service's universe, which the actions
          // use for the context user and for user lookup.
          Context vContext = new Context();
          vContext.setContextUser(ThreadUser.getUser());
          vContext.setUniverse(getUniverse());
          vDialog.setContext(vContext);
          // The repository is forced to the thread's client id while the actions run, and reset to
          // null in finally even when they throw.
          vRepos.forceClientId(ClientId.getThreadClient());
          vRespRule.executeActions(pItem.getSrcNode(), vDialog);
        } finally {
          vRepos.forceClientId(null);
        }
      }
    }

  }

  public IRespAspect.SrcRespSt getSrcRespStatus(ISrcNode pSrc) {
    if (pSrc.getAspect(IRespAspect.TYPE) == null) {
      return IRespAspect.SrcRespSt.undefined;
    }
    for (WspResp vResp : fResps) {
      // Only an explicit Boolean.FALSE counts as an error; null or TRUE from isRespValid passes.
      if (vResp.isRespValid(pSrc) == Boolean.FALSE) {
        return IRespAspect.SrcRespSt.Error;
      }
    }
    return IRespAspect.SrcRespSt.Ok;
  }

  public void addResp(WspResp pResp) {
    fResps.add(pResp);
  }

  public void addRespAction(WspRespActionsSet pSetRespAction) {
    fRespActions.add(pSetRespAction);
  }
}
