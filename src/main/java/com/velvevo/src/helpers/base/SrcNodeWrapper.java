/*
 * Forwards every content, stream and write call to the wrapped node, but re-wraps each node that
 * navigation returns (findNodeByUri, findNodeChild, listChildrenNodes) through xCreateSrcNode, so
 * a walk started on a wrapper keeps getting wrappers. Aspects are resolved in two steps:
 * getAspectForThis answers first, and only when it gives null is the wrapped node asked, provided
 * isAspectFromSubSourceAllowed lets it. findContentByUri goes through findNodeByUri, so content
 * found by URI is wrapped as well.
 */
package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A node that wraps a node of another tree (the sub source). Subclasses map the URIs
 * (xCreateSrcNode) and add or hide aspects (getAspectForThis, isAspectFromSubSourceAllowed).
 */
public abstract class SrcNodeWrapper implements ISrcNode {
  /**
   * The wrapped node, set once by the constructor; every forwarded call goes to it.
   */
  protected final ISrcNode fSubSrcContent;

  protected SrcNodeWrapper(ISrcNode pSubSource) {
    fSubSrcContent = pSubSource;
  }

  public ISrcNode getSubSrcNode() {
    return fSubSrcContent;
  }

  /** The wrapper of a node of the sub source. */
  protected abstract ISrcNode xCreateSrcNode(ISrcNode pSubSource);

  /** The aspect this wrapper gives itself, null to ask the sub source. */
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    // By default only ISrcNode.TYPE is answered here, so asking for the node aspect yields this
    // wrapper rather than the wrapped node; every other definition falls through to the wrapped
    // node.
    return pDefinition == ISrcNode.TYPE ? this : null;
  }

  /**
   * Allows every aspect by default; a subclass returns false to hide one, and getAspect then
   * returns null for it.
   */
  protected boolean isAspectFromSubSourceAllowed(ISrcAspectDef pDefinition) {
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // The cast is unchecked, so an override of getAspectForThis must return an object of the
    // requested type T.
    Object vAspect = getAspectForThis(pDefinition);
    if (vAspect != null) return (T) vAspect;
    return isAspectFromSubSourceAllowed(pDefinition) ? fSubSrcContent.getAspect(pDefinition) : null;
  }

  @Override
  public String getSrcUri() {
    return fSubSrcContent.getSrcUri();
  }

  @Override
  public String getContentName() {
    return fSubSrcContent.getContentName();
  }

  @Override
  public int getContentStatus() {
    return fSubSrcContent.getContentStatus();
  }

  @Override
  public String getContentType() {
    return fSubSrcContent.getContentType();
  }

  @Override
  public long getContentSize() {
    return fSubSrcContent.getContentSize();
  }

  @Override
  public long getLastModif() {
    return fSubSrcContent.getLastModif();
  }

  @Override
  public long getTreeLastModif() {
    return fSubSrcContent.getTreeLastModif();
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    // The URI is handed to the wrapped node unchanged; a null result stays null instead of being
    // wrapped.
    ISrcNode vNode = fSubSrcContent.findNodeByUri(pUri);
    return vNode != null ? xCreateSrcNode(vNode) : null;
  }

  @Override
  public ISrcContent findContentByUri(String pUri) {
    return findNodeByUri(pUri);
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) {
    ISrcNode vNode = fSubSrcContent.findNodeChild(pChildName);
    return vNode != null ? xCreateSrcNode(vNode) : null;
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    // Names need no wrapping, so the wrapped node fills the caller's list directly.
    return fSubSrcContent.listChildrenNames(pListToAppend, pStatusChilds);
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    List<ISrcNode> vList = pListToAppend != null ? pListToAppend : new ArrayList<>();
    // The wrapped node is given null so it builds its own list; each of its children is then
    // wrapped and appended to the caller's list, or to a new one when the caller gave none.
    for (ISrcNode vCh : fSubSrcContent.listChildrenNodes(null)) vList.add(xCreateSrcNode(vCh));
    return vList;
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    // Reads, writes and structural changes act on the wrapped node directly; the wrapper adds no
    // check of its own.
    return fSubSrcContent.newInputStream(pEnsureBuffered);
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return fSubSrcContent.newOutputStream(pEnsureBuffered);
  }

  @Override
  public void createAsFolder() throws Exception {
    fSubSrcContent.createAsFolder();
  }

  @Override
  public void removeSrc() throws Exception {
    fSubSrcContent.removeSrc();
  }

  @Override
  public String toString() {
    // Gives the subclass name around the wrapped node's text, for example "MyWrapper(<wrapped node
    // text>)".
    return getClass().getSimpleName() + "(" + fSubSrcContent + ")";
  }
}
