package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.collections.IPredicate;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a source tree, with entry names in the given encoding, plus "manifest" nodes added at paths
 * of their own (written first).
 */
public class ZipperSrcFreeEncoding {
  protected final ISrcNode fRoot;
  protected final String fPrefix;
  protected final IPredicate<ISrcNode> fFilter;
  protected final String fEncoding;
  protected final List<Object[]> fManifests = new ArrayList<>();

  /** pPrefix is put before the entry names; pFilter (null: all) keeps the nodes zipped. */
  public ZipperSrcFreeEncoding(ISrcNode pRoot, String pPrefix, IPredicate<ISrcNode> pFilter, String pEncoding) {
    fRoot = pRoot;
    fPrefix = pPrefix != null ? pPrefix : "";
    fFilter = pFilter;
    fEncoding = pEncoding;
  }

  /** Adds the file pNode as the entry pParentPath + its name ("" or "a/b/"). */
  public void addManifest(ISrcNode pNode, String pParentPath) {
    fManifests.add(new Object[] {pNode, pParentPath});
  }

  /** Zips the manifests then the tree of pNode (none when absent) into pOut; pFilter adds to the filter. */
  public void zipSrcNode(ISrcNode pNode, IPredicate<ISrcNode> pFilter, OutputStream pOut) throws Exception {
    try (ZipOutputStream vZip = new ZipOutputStream(pOut, Charset.forName(fEncoding))) {
      for (Object[] vManifest : fManifests) xZipFile(vZip, (ISrcNode) vManifest[0], fPrefix + vManifest[1] + ((ISrcNode) vManifest[0]).getContentName());
      if (pNode != null && pNode != ISrcNode.NULL) xZipTree(vZip, pNode, fPrefix, pFilter);
    }
  }

  protected void xZipTree(ZipOutputStream pZip, ISrcNode pNode, String pPath, IPredicate<ISrcNode> pFilter) throws Exception {
    if ((fFilter != null && !fFilter.match(pNode)) || (pFilter != null && !pFilter.match(pNode))) return;
    if (pNode.getContentStatus() == ISrcNode.STATUS_FILE) {
      xZipFile(pZip, pNode, pPath + pNode.getContentName());
    } else if (pNode.getContentStatus() == ISrcNode.STATUS_FOLDER) {
      String vPath = pNode == fRoot ? pPath : pPath + pNode.getContentName() + "/";
      for (ISrcNode vCh : pNode.listChildrenNodes(null)) xZipTree(pZip, vCh, vPath, pFilter);
    }
  }

  protected void xZipFile(ZipOutputStream pZip, ISrcNode pNode, String pName) throws Exception {
    pZip.putNextEntry(new ZipEntry(pName));
    try (InputStream vIn = pNode.newInputStream(false)) {
      StreamUtils.write(vIn, pZip);
    }
    pZip.closeEntry();
  }
}
