/*
 * Builds the generated-properties store when the root service element is parsed. The folder
 * attribute is resolved to the storage root before the service is declared under the code
 * attribute. Unlike the export and import loaders, this loader applies no default code, so a
 * missing code attribute is passed on as null.
 */
package eu.velvevo.wsp.service.genpropsstored;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loads the generated-properties store:
 * <pre>&lt;service loader="..SvcGenPropsStoredLoader" code="genProps" folder="data/genprops"&gt;
 *   &lt;repository code="repos"/&gt;
 * &lt;/service&gt;</pre>
 */
public class SvcGenPropsStoredLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        SvcGenPropsStored vSvc = new SvcGenPropsStored();
        vSvc.setRootGenProps(resolvePath(pAttributes.getValue("folder")));
        vSvc.declareInUniverse(fUniverse, vCode);
        // fCurrentService is assigned only after the declaration succeeds, so a failed load leaves
        // it unchanged.
        fCurrentService = vSvc;
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
