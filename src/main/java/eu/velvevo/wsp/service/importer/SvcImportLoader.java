/*
 * Builds the import service when the configuration parser reaches the root service element,
 * falling back to SvcImport.SVC_CODE when no code attribute is given; any other element goes to
 * the base loader.
 */
package eu.velvevo.wsp.service.importer;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loads the import service (code "import" when none is given):
 * <pre>&lt;service loader="..SvcImportLoader" code="import"&gt;&lt;repository code="repos"/&gt;&lt;/service&gt;</pre>
 */
public class SvcImportLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if (vCode == null) vCode = SvcImport.SVC_CODE;
      // A failure to create or declare the service is logged with the configuration source URI
      // instead of propagating, so the rest of the configuration still loads.
      try {
        fCurrentService = new SvcImport();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
