package eu.velvevo.wsp.repos;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerToXml;
import eu.velvevo.core.service.SvcLoaderBase;
import com.velvevo.m.bdp.module.antivirus.HModuleCtrlAntivirus;

import eu.velvevo.wsp.item.impl.ItemTypeXml;
import eu.velvevo.wsp.wspsvc.WspSvcAccess;
import eu.velvevo.wsp.wspsvc.WspSvcDefs;
import eu.velvevo.wspfs.FsWspProvider;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Loads the repository service:
 * <pre>&lt;service loader="..SvcRepositoryLoader" code="repos" serverMode="false" packsSvc="packs"&gt;
 *   &lt;fsWspProvider folder="data/wsp" userRolesAware="false"/&gt;
 * &lt;/service&gt;</pre>
 * The folder is relative to the configuration file; packsSvc (optional) names the pack service
 * that gives the workspace types. Workspace services are declared for the
 * workspaces of a type or of an option, by key; each workspace loads its own:
 * <pre>&lt;wspType key="demo"&gt;&lt;wspSvc loader="..WspSvcTextCheckLoader" wspLang="en-US"&gt;…&lt;/wspSvc&gt;&lt;/wspType&gt;
 * &lt;wspOption key="more"&gt;&lt;wspSvc loader="..WspSvcTextCheckLoader"&gt;…&lt;/wspSvc&gt;&lt;/wspOption&gt;</pre>
 * <code>&lt;antivirus svc="antivirusCtrl" failedIfNoSvc="true"/&gt;</code> in a wspType checks each
 * content written in its workspaces through that antivirus engine service (HModuleCtrlAntivirus).
 * A wspSvc with a <code>code</code> attribute is reached by HTTP at
 * <code>/s/&lt;code&gt;?param=&lt;workspace code&gt;</code> (WspSvcAccess).
 */
public class SvcRepositoryLoader extends SvcLoaderBase {
  public static final String TAG_fsWspProvider = "fsWspProvider";
  public static final String TAG_wspType = "wspType";
  public static final String TAG_wspOption = "wspOption";
  public static final String TAG_wspSvc = "wspSvc";
  public static final String TAG_antivirus = "antivirus";

  /** The key of the wspType or wspOption element being read. */
  protected String fWspTypeKey;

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
    } else if ((TAG_wspType == pLocalName || TAG_wspOption == pLocalName) && fCurrentService != null) {
      fWspTypeKey = pAttributes.getValue("key");
      return true;
    } else if (TAG_antivirus == pLocalName && fCurrentService != null) {
      ((SvcRepository) fCurrentService).addGenItemModule(fWspTypeKey, new HModuleCtrlAntivirus(ItemTypeXml.SINGLETON, "antivirus", pAttributes.getValue("svc"), Options.isTrue(pAttributes.getValue("failedIfNoSvc"))));
      return true;
    } else if (TAG_wspSvc == pLocalName && fCurrentService != null) {
      SvcRepository vSvc = (SvcRepository) fCurrentService;
      if (vSvc.getWspSvcDefs() == null) vSvc.setWspSvcDefs(new WspSvcDefs(fUniverse, fDataResolver, fContext));
      String vKey = fWspTypeKey;
      // A service with a code is reached by HTTP at /s/<code>?param=<workspace code>.
      String vCode = pAttributes.getValue("code");
      if (vCode != null && fUniverse.getService(vCode) == null) new WspSvcAccess(vSvc.getSvcCode()).declareInUniverse(fUniverse, vCode);
      FragmentSaxHandlerToXml vToXml = new FragmentSaxHandlerToXml() {
        @Override
        public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
          super.endElement(pUri, pLocalName, pQName);
          if (fDepth == 0) vSvc.getWspSvcDefs().addWspSvc(vKey, getStringBuilder().toString());
        }
      };
      vToXml.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
