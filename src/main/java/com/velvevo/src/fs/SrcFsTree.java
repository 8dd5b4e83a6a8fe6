package com.velvevo.src.fs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A source tree over a folder of the file system. What is stored beside the contents (ids,
 * physical ids, trash marks, roles...) is kept in one properties file, by node URI: key
 * "&lt;name&gt;\t&lt;uri&gt;".
 */
public class SrcFsTree {
  protected static final SecureRandom sRandom = new SecureRandom();
  protected static final char[] sIdChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

  protected final Path fRootFolder;
  protected final Path fMetaFile;
  /** The transform manager its nodes give (SrcFeatureTransform), null for none. */
  protected eu.velvevo.src.transform.ITransformMgr fTransformMgr;
  protected Properties fMeta;

  /**
   * @param pRootFolder the folder of the root node
   * @param pMetaFile the file of the stored fields, null to store none
   */
  public SrcFsTree(Path pRootFolder, Path pMetaFile) {
    fRootFolder = pRootFolder.toAbsolutePath().normalize();
    fMetaFile = pMetaFile;
  }

  public Path getRootFolder() {
    return fRootFolder;
  }

  public eu.velvevo.src.transform.ITransformMgr getTransformMgr() {
    return fTransformMgr;
  }

  public SrcFsTree setTransformMgr(eu.velvevo.src.transform.ITransformMgr pTransformMgr) {
    fTransformMgr = pTransformMgr;
    return this;
  }

  public ISrcNode getRootNode() {
    return new SrcFsNode(this, "");
  }

  /** The node at pUri, null for a URI out of the tree. */
  public SrcFsNode getNode(String pUri) {
    if (pUri == null) return null;
    if (pUri.endsWith("/")) pUri = pUri.substring(0, pUri.length() - 1);
    if (!pUri.isEmpty()) {
      if (pUri.charAt(0) != '/') return null;
      for (String vSeg : pUri.substring(1).split("/", -1)) {
        if (vSeg.isEmpty() || vSeg.equals(".") || vSeg.equals("..") || vSeg.indexOf('\\') >= 0 || vSeg.indexOf('\0') >= 0) return null;
      }
    }
    return new SrcFsNode(this, pUri);
  }

  protected Path toPath(String pUri) {
    return pUri.isEmpty() ? fRootFolder : fRootFolder.resolve(pUri.substring(1));
  }

  /** A new random id value. */
  public static String newIdValue() {
    char[] vChars = new char[16];
    for (int i = 0; i < vChars.length; i++) vChars[i] = sIdChars[sRandom.nextInt(sIdChars.length)];
    return new String(vChars);
  }

  //** Stored fields */

  protected Properties xMeta() throws Exception {
    if (fMeta == null) {
      fMeta = new Properties();
      if (fMetaFile != null && Files.isRegularFile(fMetaFile)) {
        try (InputStream vIn = Files.newInputStream(fMetaFile)) {
          fMeta.load(vIn);
        }
      }
    }
    return fMeta;
  }

  protected void xSaveMeta() throws Exception {
    if (fMetaFile == null) return;
    Files.createDirectories(fMetaFile.getParent());
    Path vTmp = fMetaFile.resolveSibling(fMetaFile.getFileName() + ".tmp");
    try (OutputStream vOut = Files.newOutputStream(vTmp)) {
      fMeta.store(vOut, null);
    }
    Files.move(vTmp, fMetaFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  public synchronized String getMeta(String pUri, String pName) throws Exception {
    return xMeta().getProperty(pName + '\t' + pUri);
  }

  public synchronized void setMeta(String pUri, String pName, String pValue) throws Exception {
    if (pValue == null) {
      if (xMeta().remove(pName + '\t' + pUri) == null) return;
    } else {
      xMeta().setProperty(pName + '\t' + pUri, pValue);
    }
    xSaveMeta();
  }

  /** The stored value, created with pNewValue when missing. */
  public synchronized String getOrCreateMeta(String pUri, String pName, String pNewValue) throws Exception {
    String vValue = getMeta(pUri, pName);
    if (vValue == null) {
      setMeta(pUri, pName, pNewValue);
      vValue = pNewValue;
    }
    return vValue;
  }

  /** The URI of the node whose stored field pName is pValue, null when none. */
  public synchronized String findUriByMeta(String pName, String pValue) throws Exception {
    String vPrefix = pName + '\t';
    for (Map.Entry<Object, Object> vEntry : xMeta().entrySet()) {
      String vKey = (String) vEntry.getKey();
      if (vKey.startsWith(vPrefix) && pValue.equals(vEntry.getValue())) return vKey.substring(vPrefix.length());
    }
    return null;
  }

  /** Moves the stored fields of a node and its descendants to a new URI. */
  public synchronized void moveMeta(String pFromUri, String pToUri) throws Exception {
    boolean vChanged = false;
    for (String vKey : new ArrayList<>(xMeta().stringPropertyNames())) {
      int vTab = vKey.indexOf('\t');
      String vUri = vKey.substring(vTab + 1);
      if (SrcFeatureUris.isAncestorOrSameUri(pFromUri, vUri)) {
        fMeta.setProperty(vKey.substring(0, vTab + 1) + pToUri + vUri.substring(pFromUri.length()), (String) fMeta.remove(vKey));
        vChanged = true;
      }
    }
    if (vChanged) xSaveMeta();
  }

  /** Drops the stored fields of a node and its descendants. */
  public synchronized void removeMeta(String pUri) throws Exception {
    List<String> vKeys = new ArrayList<>();
    for (String vKey : xMeta().stringPropertyNames()) {
      if (SrcFeatureUris.isAncestorOrSameUri(pUri, vKey.substring(vKey.indexOf('\t') + 1))) vKeys.add(vKey);
    }
    if (vKeys.isEmpty()) return;
    for (String vKey : vKeys) fMeta.remove(vKey);
    xSaveMeta();
  }
}
