package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.stream.bytes.BlobBytes;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.src.transform.TfmParams;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renames the references of XML items: the values of the "refUri" attributes (any prefix). The
 * rest of the text is kept byte for byte; a reference the plan leaves unchanged keeps its form.
 */
public class HModuleRenameXml implements IHModuleRename {
  public static final HModuleRenameXml SINGLETON = new HModuleRenameXml();

  protected static final Pattern sRefUriAtt = Pattern.compile("(\\s(?:[\\w.-]+:)?refUri\\s*=\\s*)([\"'])(.*?)\\2", Pattern.DOTALL);

  @Override
  public IByteStream applyRenamingPlanOnStream(IHRenamingPlan pPlan, ISrcNode pSrc, TfmParams pParams, ISrcNode pTargetSrc) throws Exception {
    if (pSrc.getContentStatus() != ISrcNode.STATUS_FILE || !pSrc.getContentName().endsWith(".xml")) return null;
    byte[] vBytes;
    try (InputStream vIn = pSrc.newInputStream(false)) {
      vBytes = vIn.readAllBytes();
    }
    return new BlobBytes(renameContent(vBytes, pPlan, pTargetSrc), "text/xml");
  }

  /** The XML content pXml (UTF-8) with its references renamed, read as those of pTargetSrc. */
  public static byte[] renameContent(byte[] pXml, IHRenamingPlan pPlan, ISrcNode pTargetSrc) {
    pPlan.setTargetSrc(pTargetSrc);
    Matcher vM = sRefUriAtt.matcher(new String(pXml, StandardCharsets.UTF_8));
    StringBuilder vOut = new StringBuilder(pXml.length + 64);
    while (vM.find()) {
      String vRef = unescape(vM.group(3));
      String vIn = pPlan.resolveRefToRename(vRef);
      String vNew = pPlan.getNewRefUri(vIn);
      String vValue = vNew == null || vNew.equals(vIn) ? vM.group(3) : escape(vNew, vM.group(2).charAt(0));
      vM.appendReplacement(vOut, Matcher.quoteReplacement(vM.group(1) + vM.group(2) + vValue + vM.group(2)));
    }
    vM.appendTail(vOut);
    return vOut.toString().getBytes(StandardCharsets.UTF_8);
  }

  protected static String unescape(String pValue) {
    return pValue.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
  }

  protected static String escape(String pValue, char pQuote) {
    String vValue = pValue.replace("&", "&amp;").replace("<", "&lt;");
    return pQuote == '"' ? vValue.replace("\"", "&quot;") : vValue.replace("'", "&apos;");
  }
}
