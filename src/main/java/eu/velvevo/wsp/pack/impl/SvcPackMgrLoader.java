/*
 * Reads the pack service's configuration element by element. The root element creates a
 * SvcPackMgr, sets its folder and registers it in the universe under its code. Each systemPackDesc
 * child then adds a description file to that service, which it reaches through fCurrentService, so
 * the root must be handled first.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads the pack service:
 * <pre>&lt;service loader="..SvcPackMgrLoader" code="packs" folder="data/packs"&gt;
 *   &lt;systemPackDesc file="packs/packdesc.xml"/&gt;
 * &lt;/service&gt;</pre>
 * Paths are relative to the configuration file.
 */
public class SvcPackMgrLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        SvcPackMgr vSvc = new SvcPackMgr();
        // The folder attribute is optional; without it setRootFolder is not called.
        if (pAttributes.getValue("folder") != null) vSvc.setRootFolder(resolvePath(pAttributes.getValue("folder")));
        vSvc.declareInUniverse(fUniverse, vCode);
        fCurrentService = vSvc;
      } catch (Exception e) {
        // A failure is logged with the code and source URI instead of thrown, and true is still
        // returned, so the element counts as handled.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
      return true;
    } else if ("systemPackDesc" == pLocalName && fCurrentService != null) {
      ((SvcPackMgr) fCurrentService).addSystemPackDesc(resolvePath(pAttributes.getValue("file")));
      return true;
    }
    // Any other element goes to the base loader.
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
