/*
 * Serves the bytes a transform produced as a childless, read-only file node that reports its
 * source's URI and modification time, so callers can use it in place of the source. Each read is
 * served from the in-memory array. Any write, folder creation or removal throws. TransformMgr
 * builds one per transform run and may cache it by source URI, modification time and parameters.
 */
package eu.velvevo.src.transform;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;

import eu.velvevo.commons.util.lang.ScException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of a transform: a read-only file node held in memory, at the URI of its source.
 */
public class TransformedNode implements ISrcNode {
  protected final ISrcNode fSource;
  protected final String fName;
  protected final String fContentType;
  protected final byte[] fContent;

  public TransformedNode(ISrcNode pSource, String pName, String pContentType, byte[] pContent) {
    fSource = pSource;
    fName = pName;
    // When no type is given, it is guessed from the result name, so the extension chosen by the
    // transform decides it; it may stay null.
    fContentType = pContentType != null ? pContentType : URLConnection.guessContentTypeFromName(pName);
    fContent = pContent;
  }

  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // Only the node aspect itself is offered; any other definition gives null.
    return pDefinition == ISrcNode.TYPE ? (T) this : null;
  }

  public ISrcContent findContentByUri(String pUri) {
    return null;
  }

  public String getSrcUri() {
    return fSource.getSrcUri();
  }

  public String getContentName() {
    return fName;
  }

  public int getContentStatus() {
    return STATUS_FILE;
  }

  public String getContentType() {
    return fContentType;
  }

  public long getContentSize() {
    return fContent.length;
  }

  public long getLastModif() {
    return fSource.getLastModif();
  }

  /**
   * Having no children, the node's tree date is just its source's date.
   */
  public long getTreeLastModif() {
    return fSource.getLastModif();
  }

  public ISrcNode findNodeByUri(String pUri) {
    return null;
  }

  public ISrcNode findNodeChild(String pChildName) {
    return null;
  }

  /**
   * Nothing is appended: the given list comes back unchanged, or a new empty list.
   */
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    return pListToAppend != null ? pListToAppend : new ArrayList<>();
  }

  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    return pListToAppend != null ? pListToAppend : new ArrayList<>();
  }

  /**
   * Each call opens a new stream over the same array, so readers never share a position.
   */
  public InputStream newInputStream(boolean pEnsureBuffered) {
    return new ByteArrayInputStream(fContent);
  }

  public OutputStream newOutputStream(boolean pEnsureBuffered) {
    throw new ScException("A transformed content is read-only: " + getSrcUri());
  }

  public void createAsFolder() {
    throw new ScException("A transformed content is read-only: " + getSrcUri());
  }

  public void removeSrc() {
    throw new ScException("A transformed content is read-only: " + getSrcUri());
  }
}
