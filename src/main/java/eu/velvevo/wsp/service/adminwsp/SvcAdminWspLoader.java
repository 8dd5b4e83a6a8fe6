/*
 * On the root element, creates an SvcAdminWsp, applies the optional migrationUser and
 * resCacheControl attributes, and declares it in the universe under the code. It then makes it
 * fCurrentService, so that the base loader's repository element configures it. Other elements are
 * handled by the base loader.
 */
package eu.velvevo.wsp.service.adminwsp;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loads the workspace administration service:
 * <pre>&lt;service loader="..SvcAdminWspLoader" code="adminWsp" migrationUser="migration" resCacheControl=".."&gt;
 *   &lt;repository code="repos"/&gt;
 * &lt;/service&gt;</pre>
 */
public class SvcAdminWspLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        SvcAdminWsp vSvc = new SvcAdminWsp();
        if (pAttributes.getValue("migrationUser") != null) vSvc.setMigrationSystemUser(pAttributes.getValue("migrationUser"));
        if (pAttributes.getValue("resCacheControl") != null) vSvc.setResCacheControl(pAttributes.getValue("resCacheControl"));
        // The service is declared before it becomes current, so if this throws, no later
        // repository element reaches it.
        vSvc.declareInUniverse(fUniverse, vCode);
        fCurrentService = vSvc;
      } catch (Exception e) {
        // A failure is logged with the source URI instead of being rethrown, so loading continues.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
      // The root element counts as handled even when creating the service failed.
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
