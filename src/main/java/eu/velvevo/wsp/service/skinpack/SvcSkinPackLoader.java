/*
 * Reads the root service element, builds a SvcSkinPack that follows the pack service named by
 * packsSvc and declares it in the universe; nested elements are passed to SvcLoaderBase.
 */
package eu.velvevo.wsp.service.skinpack;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads the skin pack service: <code>&lt;service loader="..SvcSkinPackLoader" code="skinPack" packsSvc="packs"/&gt;</code>.
 */
public class SvcSkinPackLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        String vPacks = pAttributes.getValue("packsSvc");
        // Without packsSvc the pack service code "packs" is used.
        SvcSkinPack vSvc = new SvcSkinPack(vPacks != null ? vPacks : "packs");
        // Without a code attribute the service is declared as "skinPack".
        vSvc.declareInUniverse(fUniverse, vCode != null ? vCode : "skinPack");
        // fCurrentService is set only after the declaration succeeded, so a failing declaration
        // leaves it unset.
        fCurrentService = vSvc;
      } catch (Exception e) {
        // The failure is only logged, and the root element still counts as handled.
        LogMgr.publishException(e, "Loading service '%s' failed.", ILogMsg.LogType.Error, vCode);
      }
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
