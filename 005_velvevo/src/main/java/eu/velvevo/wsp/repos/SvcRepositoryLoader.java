package eu.velvevo.wsp.repos;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.wspfs.FsWspProvider;

import org.xml.sax.Attributes;

/**
 * Loads the repository service:
 * <pre>&lt;service loader="..SvcRepositoryLoader" code="repos" serverMode="false" packsSvc="packs"&gt;
 *   &lt;fsWspProvider folder="data/wsp" userRolesAware="false"/&gt;
 * &lt;/service&gt;</pre>
 * The folder is relative to the configuration file; packsSvc (optional) names the pack service
 * that gives the workspace types.
 */
public class SvcRepositoryLoader extends SvcLoaderBase {
  public static final String TAG_fsWspProvider = "fsWspProvider";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        SvcRepository vSvc = new SvcRepository();
        vSvc.setServerMode(Options.isTrue(pAttributes.getValue("serverMode")));
        vSvc.setPacksSvcCode(pAttributes.getValue("packsSvc"));
        vSvc.declareInUniverse(fUniverse, vCode);
        fCurrentService = vSvc;
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
      return true;
    } else if (TAG_fsWspProvider == pLocalName && fCurrentService != null) {
      SvcRepository vSvc = (SvcRepository) fCurrentService;
      FsWspProvider vProvider = new FsWspProvider(vSvc, resolvePath(pAttributes.getValue("folder")));
      vProvider.setUserRolesAware(Options.isTrue(pAttributes.getValue("userRolesAware")));
      vSvc.setWspProvider(vProvider);
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
