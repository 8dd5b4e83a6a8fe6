package eu.velvevo.wsp.service.skinpack;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.wspsvc.skinset.ISkinSet;
import eu.velvevo.wsp.wspsvc.skinset.SkinSetWsp;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The skin sets brought by a pack: each resource of the pack holding a skinset.xml file
 * <pre>&lt;skinSet code title hiddenByDefault filter wspTypes="keys of the workspace types or options, all when absent"&gt;
 *   &lt;skin skinClass codeToOverride overridePriority title skinRefUri/&gt;
 * &lt;/skinSet&gt;</pre>
 */
public class SkinPack {
  protected final IPack fPack;
  protected final List<ISkinSet> fSkinSets = new ArrayList<>();
  /** For each skin set, the workspace type or option keys it is for; null for all. */
  protected final List<List<String>> fWspTypes = new ArrayList<>();

  public SkinPack(IPack pPack) throws Exception {
    fPack = pPack;
    for (IRes vRes : pPack.listRes(null)) {
      Path vFile = vRes.getLocalFile() != null ? vRes.getLocalFile().resolve("skinset.xml") : null;
      if (vFile == null || !Files.isRegularFile(vFile)) continue;
      Element vRoot;
      try (InputStream vIn = Files.newInputStream(vFile)) {
        vRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(vIn).getDocumentElement();
      }
      SkinSetWsp vSkinSet = new SkinSetPack(vRoot.getAttribute("code"), attr(vRoot, "title"), Options.isTrue(attr(vRoot, "hiddenByDefault")), attr(vRoot, "filter"));
      NodeList vSkins = vRoot.getElementsByTagName("skin");
      for (int i = 0; i < vSkins.getLength(); i++) {
        Element vSkin = (Element) vSkins.item(i);
        vSkinSet.addSkin(vSkin.getAttribute("skinClass"), attr(vSkin, "codeToOverride"), ObjectConverter.getInt(attr(vSkin, "overridePriority")), attr(vSkin, "skinRefUri"), attr(vSkin, "title"));
      }
      fSkinSets.add(vSkinSet);
      fWspTypes.add(attr(vRoot, "wspTypes") == null ? null : Arrays.asList(ObjectConverter.getStringList(attr(vRoot, "wspTypes"))));
    }
  }

  protected static String attr(Element pElt, String pName) {
    return pElt.hasAttribute(pName) ? pElt.getAttribute(pName) : null;
  }

  public IPack getPack() {
    return fPack;
  }

  public boolean hasSkinSets() {
    return !fSkinSets.isEmpty();
  }

  /** Whether one of the skin sets of the pack is for this workspace type (or one of its options). */
  public boolean isAvailableFor(IWspTypeInst pWspType) {
    for (int i = 0; i < fSkinSets.size(); i++) {
      if (isSetAvailableFor(i, pWspType)) return true;
    }
    return false;
  }

  /** Puts the skin sets of the pack that are for this workspace type into pSkinSets. */
  public void fillSkinSets(java.util.Map<String, ISkinSet> pSkinSets, IWspTypeInst pWspType) {
    for (int i = 0; i < fSkinSets.size(); i++) {
      if (isSetAvailableFor(i, pWspType)) pSkinSets.put(fSkinSets.get(i).getSkinSetCode(), fSkinSets.get(i));
    }
  }

  protected boolean isSetAvailableFor(int pIdx, IWspTypeInst pWspType) {
    List<String> vKeys = fWspTypes.get(pIdx);
    if (vKeys == null) return true;
    if (pWspType == null) return false;
    if (vKeys.contains(pWspType.getKey())) return true;
    if (pWspType.getOptions() != null) {
      for (IWspTypeRef vOption : pWspType.getOptions()) {
        if (vKeys.contains(vOption.getKey())) return true;
      }
    }
    return false;
  }

  /** A skin set of a pack: it has no workspace service, nor icon. */
  protected static class SkinSetPack extends SkinSetWsp {
    public SkinSetPack(String pCode, String pTitle, boolean pHiddenByDefault, String pFilter) {
      super(null, pCode, pTitle, null, pHiddenByDefault, pFilter);
    }
  }
}
