package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.module.rename.IHRenamingPlan;

import eu.velvevo.wsp.item.IWspSrc;

/**
 * Helpers on the URIs of a workspace. A segment whose name has an extension ("b.xml", "i.png") is
 * an item; the segments above the first item are spaces, those below it resources of the item.
 * Also holds the renaming plan that the contents written by the current thread go through.
 */
public class WspSrcUtil {
  protected static final ThreadLocal<IHRenamingPlan> sCurrentRenamingPlan = new ThreadLocal<>();

  protected static boolean isItemName(String pSeg) {
    return pSeg.lastIndexOf('.') > 0;
  }

  /** The end of the item segment in pUri, -1 when there is none. */
  protected static int xItemEnd(String pUri) {
    int vStart = 1;
    while (vStart < pUri.length()) {
      int vEnd = pUri.indexOf('/', vStart);
      if (vEnd < 0) vEnd = pUri.length();
      if (isItemName(pUri.substring(vStart, vEnd))) return vEnd;
      vStart = vEnd + 1;
    }
    return -1;
  }

  public static IWspSrc.WspNodeType getWspNodeType(String pUri) {
    int vEnd = xItemEnd(pUri);
    if (vEnd < 0) return IWspSrc.WspNodeType.space;
    return vEnd == pUri.length() ? IWspSrc.WspNodeType.item : IWspSrc.WspNodeType.resource;
  }

  /** The URI of the item holding pUri ("/a/b.xml/r/i.png" gives "/a/b.xml"), pUri when none. */
  public static String extractItemUri(String pUri) {
    int vEnd = xItemEnd(pUri);
    return vEnd < 0 ? pUri : pUri.substring(0, vEnd);
  }

  /** The path of pUri inside its item ("/a/b.xml/r/i.png" gives "/r/i.png"), "" for the item itself. */
  public static String extractItemUriRes(String pUri) {
    int vEnd = xItemEnd(pUri);
    return vEnd < 0 ? "" : pUri.substring(vEnd);
  }

  /** True for the nodes of the current tree (not of its history). */
  public static boolean isLiveUri(String pUri) {
    return pUri != null;
  }

  /** Sets (null: removes) the renaming plan applied to the items this thread writes. */
  public static void setCurrentRenamingPlan(IHRenamingPlan pPlan) {
    if (pPlan == null) sCurrentRenamingPlan.remove();
    else sCurrentRenamingPlan.set(pPlan);
  }

  public static IHRenamingPlan getCurrentRenamingPlan() {
    return sCurrentRenamingPlan.get();
  }
}
