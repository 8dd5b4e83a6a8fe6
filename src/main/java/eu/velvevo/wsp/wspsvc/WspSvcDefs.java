package eu.velvevo.wsp.wspsvc;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The workspace services declared for workspace types and options, by key, as the XML of their
 * <code>&lt;wspSvc loader="FQCN of a WspSvcLoaderBase"&gt;…&lt;/wspSvc&gt;</code> elements. Each
 * workspace gets its own services: they are loaded again from that XML for it.
 */
public class WspSvcDefs {
  protected final Map<String, List<String>> fByKey = new HashMap<>();
  protected IUniverse.IUniverseInternal fUniverse;
  protected IDataResolver fDataResolver;
  protected Object fContext;

  public WspSvcDefs(IUniverse.IUniverseInternal pUniverse, IDataResolver pDataResolver, Object pContext) {
    fUniverse = pUniverse;
    fDataResolver = pDataResolver;
    fContext = pContext;
  }

  /** Declares a service for the workspaces of the type or option of this key. */
  public void addWspSvc(String pKey, String pXml) {
    fByKey.computeIfAbsent(pKey, k -> new ArrayList<>()).add(pXml);
  }

  /**
   * Loads the services of the workspace's type, then those of its options: an option's service
   * whose code the type (or an earlier option) already has is merged into it
   * (overrideServiceInMaster). Then links and starts them all.
   */
  public List<WspSvcBase> loadWspSvcs(IHWorkspace pWsp) throws Exception {
    IWspTypeInst vType = pWsp.getWspType();
    if (vType == null) return Collections.emptyList();
    Map<String, WspSvcBase> vSvcs = new LinkedHashMap<>();
    for (String vXml : fByKey.getOrDefault(vType.getKey(), Collections.emptyList())) {
      WspSvcBase vSvc = loadWspSvc(vXml, pWsp);
      vSvcs.put(vSvc.getSvcCode(), vSvc);
    }
    if (vType.getOptions() != null) {
      for (IWspTypeRef vOption : vType.getOptions()) {
        for (String vXml : fByKey.getOrDefault(vOption.getKey(), Collections.emptyList())) {
          WspSvcBase vSvc = loadWspSvc(vXml, pWsp);
          WspSvcBase vMaster = vSvcs.get(vSvc.getSvcCode());
          vSvcs.put(vSvc.getSvcCode(), vMaster == null ? vSvc : (WspSvcBase) vSvc.overrideServiceInMaster(vMaster));
        }
      }
    }
    for (WspSvcBase vSvc : vSvcs.values()) vSvc.initAndLinkSvcs();
    for (WspSvcBase vSvc : vSvcs.values()) vSvc.startSvc(new ArrayList<>());
    return new ArrayList<>(vSvcs.values());
  }

  protected WspSvcBase loadWspSvc(String pXml, IHWorkspace pWsp) throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    vReader.setFeature("http://xml.org/sax/features/string-interning", true);
    WspSvcLoaderBase[] vLoader = new WspSvcLoaderBase[1];
    new FragmentSaxHandlerBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
        vLoader[0] = (WspSvcLoaderBase) ClassLoading.forName(pAtts.getValue("loader")).getDeclaredConstructor().newInstance();
        vLoader[0].setUniverse(fUniverse);
        vLoader[0].setCurrentDataResolver(fDataResolver);
        vLoader[0].setContext(fContext);
        vLoader[0].initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAtts);
        return true;
      }
    }.initSaxHandlerForChildren(vReader);
    vReader.parse(new InputSource(new StringReader(pXml)));
    WspSvcBase vSvc = vLoader[0].fSvc;
    if (vSvc == null) throw new IllegalStateException("No workspace service loaded from: " + pXml);
    vSvc.initWorkspace(pWsp);
    return pWsp instanceof IHWorkspace.IWorkspaceInternal ? (WspSvcBase) vSvc.cloneFromWspMaster((IHWorkspace.IWorkspaceInternal) pWsp) : vSvc;
  }
}
