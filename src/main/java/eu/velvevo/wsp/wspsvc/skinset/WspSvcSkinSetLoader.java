package eu.velvevo.wsp.wspsvc.skinset;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Service Loader associé.
 */
public class WspSvcSkinSetLoader extends WspSvcLoaderBase {

  /**
   * Le skinset courant en lecture.
   */
  protected SkinSetWsp fCurrentSkinSet;

  /**
   * Dans le cas ou un skinSet est chargé comme skinSet optionnel, il a une clé. Privé et équivalent pour tous les skin chargé dans le wsp dans le cadre
   * de cette clé.
   */
  protected String fWspOptionKey;

  /**
   * Version, si une option wsp est ouverte
   */
  protected ScVersion fWspOptionVersion;

  /**
   * Lang, si une option wsp est ouverte
   */
  protected String fWspOptionLang;

  // SERVICE

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    // The root element creates the service. If that fails, the error is only logged.
    if(isRootElt()) {
      try {
        fSvc = new WspSvcSkinSet(WspSvcSkinSet.SVCCODE_skinSet);
        fWspOptionKey = pAttributes.getValue("wspOptionKey");
        // Version and lang are read only when an option key is present; otherwise all three stay
        // null.
        if(fWspOptionKey != null) {
          fWspOptionVersion = new ScVersion(pAttributes.getValue("wspOptionVersion"));
          fWspOptionLang = pAttributes.getValue("wspOptionLang");
        }
      } catch(Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed.", ILogMsg.LogType.Error, WspSvcSkinSet.SVCCODE_skinSet);
      }
    } else if(pLocalName == "skinSet") {
      String vSkinSetCode = pAttributes.getValue("code");
      String vTitle = pAttributes.getValue("title");
      String vIcon = pAttributes.getValue("iconRefUri");
      boolean vHiddenByDefault = Options.isTrue(pAttributes.getValue("hiddenByDefault"));
      // @String filter null
      String vFilter = pAttributes.getValue("filter");
      // A repeated skinSet code replaces the earlier entry in the map.
      fCurrentSkinSet = new SkinSetWsp((WspSvcSkinSet)fSvc, vSkinSetCode, vTitle, vIcon, vHiddenByDefault, vFilter);
      ((WspSvcSkinSet)fSvc).fWspSkinSets.put(vSkinSetCode, fCurrentSkinSet);
    } else if(pLocalName == "skin") {
      // @String iconRefUri null
      String vIcon = pAttributes.getValue("iconRefUri");
      // @String skinRefUri
      String vSkinRefUri = pAttributes.getValue("skinRefUri");
      // @String codeToOverride null
      String vSkinCodeToOverride = pAttributes.getValue("codeToOverride");
      // @String title null
      String vSkinTitle = pAttributes.getValue("title");
      // @int overridePriority
      int vPriority = ObjectConverter.getInt(pAttributes.getValue("overridePriority"));
      // @String skinClass
      String vSkinClass = pAttributes.getValue("skinClass");
      SkinWsp vSkinWsp = new SkinWsp(fCurrentSkinSet, vSkinClass, vSkinCodeToOverride, vPriority, vIcon, vSkinRefUri, vSkinTitle);
      // A skin attaches to the most recently opened skinSet; a second skin with the same class in
      // one set replaces the first.
      fCurrentSkinSet.fSkinsByClass.put(vSkinClass, vSkinWsp);
      // Every skin in this file shares the root's option key, version and lang.
      vSkinWsp.fWspOptionKey = fWspOptionKey;
      vSkinWsp.fWspOptionLang = fWspOptionLang;
      vSkinWsp.fWspOptionVersion = fWspOptionVersion;
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

}
