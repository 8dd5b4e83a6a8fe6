/*
 * Reads the workspace working service's configuration. The root element creates the service, sets
 * its exec frame code when wsExecFrame is given, and declares it in the universe under its code.
 * Each liaise element then stores a dispatch config on that service, keyed by the dispatch
 * target's name. The root element must come first, since liaise casts fCurrentService.
 */
package eu.velvevo.wsp.service.wspworking;

import eu.velvevo.commons.security.Permission;
import eu.velvevo.core.service.liaise.LiaiseMsgConfig;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loads the workspace working service:
 * <pre>&lt;service loader="…SvcWspWorkingLoader" code="wspWorking" wsExecFrame="ws"&gt;
 *   &lt;repository code="repos"/&gt;
 *   &lt;liaise dispatchTo="all" perm="…"/&gt;   the permission a relay to all needs (none by default)
 * &lt;/service&gt;</pre>
 */
public class SvcWspWorkingLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      SvcWspWorking vSvc = new SvcWspWorking();
      String vFrame = pAttributes.getValue("wsExecFrame");
      if (vFrame != null) vSvc.setWsExecFrameCode(vFrame);
      fCurrentService = vSvc;
      vSvc.declareInUniverse(fUniverse, pAttributes.getValue("code"));
      return true;
    }
    if ("liaise".equals(pLocalName)) {
      String vPerm = pAttributes.getValue("perm");
      // Enum.valueOf throws when dispatchTo is missing or names no constant.
      LiaiseMsgConfig.EDispatchTo vTo = LiaiseMsgConfig.EDispatchTo.valueOf(pAttributes.getValue("dispatchTo"));
      ((SvcWspWorking) fCurrentService).setLiaiseMsgConfig(vTo.name(), new LiaiseMsgConfig(vTo, vPerm != null ? new Permission(vPerm) : null));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
