package eu.velvevo.wsp.wspsvc.skinset;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.generator.ISkin;

import java.util.HashMap;

/**
 * A skin set declared in a &lt;skinSet&gt; of the skin-set service (or of a pack's skinset.xml).
 */
public class SkinSetWsp implements ISkinSet {
  protected WspSvcSkinSet fSvc;
  protected String fCode;
  protected String fTitle;
  protected String fIconRefUri;
  protected boolean fHiddenByDefault;
  protected String fFilter;
  /** The skins by generator class. */
  protected HashMap<String, SkinWsp> fSkinsByClass = new HashMap<>();

  public SkinSetWsp(WspSvcSkinSet pSvc, String pCode, String pTitle, String pIconRefUri, boolean pHiddenByDefault, String pFilter) {
    fSvc = pSvc;
    fCode = pCode;
    fTitle = pTitle;
    fIconRefUri = pIconRefUri;
    fHiddenByDefault = pHiddenByDefault;
    fFilter = pFilter;
  }

  @Override
  public String getSkinSetCode() {
    return fCode;
  }

  @Override
  public int getSkinSetVersion() {
    return 1;
  }

  @Override
  public String getTitle(String pLang) {
    return fTitle != null ? fTitle : fCode;
  }

  @Override
  public boolean isHiddenByDefault() {
    return fHiddenByDefault;
  }

  @Override
  public String getFilter() {
    return fFilter;
  }

  @Override
  public String getIconRefUri() {
    return fIconRefUri;
  }

  @Override
  public ISkin getSkin(IHWorkspace pWsp, String pSkinClass) {
    return fSkinsByClass.get(pSkinClass);
  }

  /** Adds the skin of a generator class, replacing the one the set had for it. */
  public SkinWsp addSkin(String pSkinClass, String pCodeToOverride, int pPriority, String pSkinRefUri, String pTitle) {
    SkinWsp vSkin = new SkinWsp(this, pSkinClass, pCodeToOverride, pPriority, null, pSkinRefUri, pTitle);
    fSkinsByClass.put(pSkinClass, vSkin);
    return vSkin;
  }

  /** A copy bound to another service, with its own map of skins. */
  public SkinSetWsp clone(WspSvcSkinSet pSvc) {
    SkinSetWsp vClone = new SkinSetWsp(pSvc, fCode, fTitle, fIconRefUri, fHiddenByDefault, fFilter);
    for (SkinWsp vSkin : fSkinsByClass.values()) vClone.fSkinsByClass.put(vSkin.fSkinClass, vSkin.clone(vClone));
    return vClone;
  }

  /** Puts the skins of this set into pTarget, replacing those of the same class. */
  public void mergeSkinSetIn(SkinSetWsp pTarget) {
    for (SkinWsp vSkin : fSkinsByClass.values()) pTarget.fSkinsByClass.put(vSkin.fSkinClass, vSkin.clone(pTarget));
  }
}
