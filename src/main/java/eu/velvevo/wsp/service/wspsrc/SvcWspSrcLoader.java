/*
 * Reads the root service element into a new SvcWspSrc declared under its code; nested elements
 * such as repository go to SvcWspBaseLoader.
 */
package eu.velvevo.wsp.service.wspsrc;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loads the workspace source service:
 * <pre>&lt;service loader="..SvcWspSrcLoader" code="wspsrc"&gt;&lt;repository code="repos"/&gt;&lt;/service&gt;</pre>
 */
public class SvcWspSrcLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        // fCurrentService is set before the declaration, so it stays set even if declareInUniverse
        // throws.
        fCurrentService = new SvcWspSrc();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        // The failure is logged with the URI of the source node being loaded, and loading goes on.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
      return true;
    }
    // Non-root elements are left to the base loader, which reads the repository settings.
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
