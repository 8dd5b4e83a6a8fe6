package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A node of the source tree. Its URI is "" for the root and "/name/name..." below it. A node
 * exists or not: its content status is -1 when nothing is at its URI, 1 for a file and 2 for a
 * folder.
 */
public interface ISrcNode extends ISrcContent, ISrcServer {

  /** The aspect that gives the node itself. */
  ISrcAspectDef<ISrcNode> TYPE = new SrcAspectDef<>(ISrcNode.class);

  /** The node of no tree. */
  ISrcNode NULL = new com.velvevo.src.helpers.util.SrcNodeNull();

  int STATUS_NULL = -1;
  int STATUS_FILE = 1;
  int STATUS_FOLDER = 2;

  String getSrcUri();

  /** The last segment of the URI, "" for the root. */
  String getContentName();

  int getContentStatus();

  /** The MIME type of the content, or null when unknown. */
  String getContentType();

  long getContentSize();

  long getLastModif();

  /** The latest modification date of the node and of all its descendants. */
  long getTreeLastModif();

  /** A node of the same tree, null for a URI out of the tree. */
  ISrcNode findNodeByUri(String pUri);

  ISrcNode findNodeChild(String pChildName);

  /** Appends (to a new list when null) the names of the children whose status is pStatusChilds (0: all). */
  List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds);

  /** Appends (to a new list when null) the children nodes. */
  List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend);

  /** The content, or null when the node is not a file. */
  InputStream newInputStream(boolean pEnsureBuffered) throws Exception;

  /** Replaces the content, creating the node and its ancestors when needed. */
  OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception;

  void createAsFolder() throws Exception;

  void removeSrc() throws Exception;
}
