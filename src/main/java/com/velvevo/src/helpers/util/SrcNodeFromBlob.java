/*
 * Serves a blob held in memory as a single read-only file node: type and size come from the blob,
 * both modification dates are one fixed timestamp, and it has no children. The only node it can
 * find is itself, at its own URI. Each read opens a fresh stream from the blob, while every write
 * call throws ScException naming the URI.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.util.lang.ScException;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A read-only file node whose content is a blob held in memory.
 */
public class SrcNodeFromBlob implements ISrcNode {

  /**
   * Used for the exact-match lookup, for the leaf name and in the error messages.
   */
  protected final String fUri;

  protected final IBlob fBlob;

  /**
   * Fixed at construction and also reported as the tree date, since the node has no descendants.
   */
  protected final long fLastModif;

  /** A node at pUri, modified now. */
  public SrcNodeFromBlob(String pUri, IBlob pBlob) {
    // The clock is read once here, so the date stays the same across later calls.
    this(pUri, pBlob, System.currentTimeMillis());
  }

  /** A node out of any tree (its URI is ""). */
  public SrcNodeFromBlob(IBlob pBlob, long pLastModif) {
    this("", pBlob, pLastModif);
  }

  public SrcNodeFromBlob(String pUri, IBlob pBlob, long pLastModif) {
    fUri = pUri;
    fBlob = pBlob;
    fLastModif = pLastModif;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // Only the node aspect is answered; every other definition gives null.
    return pDefinition == ISrcNode.TYPE ? (T) this : null;
  }

  @Override
  public ISrcContent findContentByUri(String pUri) {
    // Goes through findNodeByUri so content lookups follow the same exact-match rule.
    return findNodeByUri(pUri);
  }

  @Override
  public String getSrcUri() {
    return fUri;
  }

  @Override
  public String getContentName() {
    return SrcFeatureUris.extractLeafNameFromUri(fUri);
  }

  @Override
  public int getContentStatus() {
    return STATUS_FILE;
  }

  @Override
  public String getContentType() {
    return fBlob.getContentType();
  }

  @Override
  public long getContentSize() {
    return fBlob.getLength();
  }

  @Override
  public long getLastModif() {
    return fLastModif;
  }

  @Override
  public long getTreeLastModif() {
    return fLastModif;
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    // Plain string equality: a node at "/a/b.txt" finds itself for "/a/b.txt" but not for
    // "/a/b.txt/" or "/a", and a node built without a URI answers only "".
    return fUri.equals(pUri) ? this : null;
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) {
    return null;
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    return pListToAppend != null ? pListToAppend : new ArrayList<>();
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    return pListToAppend != null ? pListToAppend : new ArrayList<>();
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    // A new stream is requested from the blob on each call and is wrapped in a BufferedInputStream
    // only when asked; closing it is up to the caller.
    InputStream vIn = fBlob.newInputStream();
    return pEnsureBuffered ? new BufferedInputStream(vIn) : vIn;
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) {
    throw new ScException("Read-only node: " + fUri);
  }

  @Override
  public void createAsFolder() {
    throw new ScException("Read-only node: " + fUri);
  }

  @Override
  public void removeSrc() {
    throw new ScException("Read-only node: " + fUri);
  }
}
