package eu.velvevo.wsp.wspsvc;

import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Base of the loaders of the workspace services. Subclasses create the master in fSvc on the root
 * element; this loader reads the repository whose workspaces get the service
 * (<code>&lt;repository code="repos"/&gt;</code>, "repos" by default) and declares the master at the
 * end of the root element.
 */
public abstract class WspSvcLoaderBase extends SvcLoaderBase {
  protected WspSvcBase fSvc;
  protected String fReposCode = "repos";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if ("repository".equals(pLocalName)) {
      fReposCode = replaceSystemProps(pAttributes.getValue("code"));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    if (isRootElt() && fSvc != null) {
      fSvc.declareMasterInUniverse(fUniverse, fReposCode);
      fCurrentService = fSvc;
    }
    super.xEndElement(pUri, pLocalName, pQName);
  }
}
