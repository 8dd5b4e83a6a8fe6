/*
 * Models a node that sits at a URI yet holds nothing: every query answers empty, with a null
 * aspect, STATUS_NULL, zero size and dates, no children and no stream. Each write call
 * (newOutputStream, createAsFolder, removeSrc) throws ScException naming the URI. URI_OUT_OF_SCOPE
 * is one shared instance that stands for any URI outside the tree that was asked.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.util.lang.ScException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A node that stands for a conflict: it does not exist and can not be written.
 */
public class SrcNodeConflict implements ISrcNode {

  /** A URI that falls out of the tree asked. */
  public static final ISrcNode URI_OUT_OF_SCOPE = new SrcNodeConflict("#outOfScope");

  /**
   * Used only to report the URI and name and to build the error messages.
   */
  protected final String fUri;

  public SrcNodeConflict(String pUri) {
    fUri = pUri;
  }

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // Returns null even for ISrcNode.TYPE, so asking this node for its node aspect gives nothing.
    return null;
  }

  @Override
  public ISrcContent findContentByUri(String pUri) {
    return null;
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
    return STATUS_NULL;
  }

  @Override
  public String getContentType() {
    return null;
  }

  @Override
  public long getContentSize() {
    return 0;
  }

  @Override
  public long getLastModif() {
    return 0;
  }

  @Override
  public long getTreeLastModif() {
    return 0;
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    return null;
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) {
    return null;
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    // Hands back the caller's list untouched, or a new empty list, so callers can append to the
    // result without a null check.
    return pListToAppend != null ? pListToAppend : new ArrayList<>();
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    return pListToAppend != null ? pListToAppend : new ArrayList<>();
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) {
    // Reading returns null rather than throwing, unlike the write calls below, so a reader must
    // check the stream before use.
    return null;
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) {
    throw new ScException("Conflict node: " + fUri);
  }

  @Override
  public void createAsFolder() {
    throw new ScException("Conflict node: " + fUri);
  }

  @Override
  public void removeSrc() {
    throw new ScException("Conflict node: " + fUri);
  }
}
