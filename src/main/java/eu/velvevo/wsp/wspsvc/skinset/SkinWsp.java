package eu.velvevo.wsp.wspsvc.skinset;

import com.velvevo.m.ge.generator.ISkin;

import eu.velvevo.commons.initapp.ScVersion;

/**
 * A skin of a skin set for one generator class. Its code is the code it overrides, else the code of its set.
 */
public class SkinWsp implements ISkin {
  protected SkinSetWsp fSkinSet;
  protected String fSkinClass;
  protected String fCodeToOverride;
  protected int fPriority;
  protected String fIconRefUri;
  protected String fSkinRefUri;
  protected String fTitle;
  /** The workspace option that declared this skin, null when the workspace type did. */
  protected String fWspOptionKey;
  protected String fWspOptionLang;
  protected ScVersion fWspOptionVersion;

  public SkinWsp(SkinSetWsp pSkinSet, String pSkinClass, String pCodeToOverride, int pPriority, String pIconRefUri, String pSkinRefUri, String pTitle) {
    fSkinSet = pSkinSet;
    fSkinClass = pSkinClass;
    fCodeToOverride = pCodeToOverride;
    fPriority = pPriority;
    fIconRefUri = pIconRefUri;
    fSkinRefUri = pSkinRefUri;
    fTitle = pTitle;
  }

  @Override
  public String getCode() {
    return fCodeToOverride != null ? fCodeToOverride : fSkinSet.getSkinSetCode();
  }

  @Override
  public int getPriority() {
    return fPriority;
  }

  public String getSkinRefUri() {
    return fSkinRefUri;
  }

  protected SkinWsp clone(SkinSetWsp pSkinSet) {
    SkinWsp vClone = new SkinWsp(pSkinSet, fSkinClass, fCodeToOverride, fPriority, fIconRefUri, fSkinRefUri, fTitle);
    vClone.fWspOptionKey = fWspOptionKey;
    vClone.fWspOptionLang = fWspOptionLang;
    vClone.fWspOptionVersion = fWspOptionVersion;
    return vClone;
  }
}
