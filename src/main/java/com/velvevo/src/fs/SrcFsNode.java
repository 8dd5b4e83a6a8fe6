/*
 * Maps a URI of a SrcFsTree ("" for the root, "/a/b" below it) onto a file system path through
 * fTree.toPath, and reads status, size, dates and children from the disk again at each call. Ids,
 * physical ids and stored fields are not in the files: they are kept as metadata of the tree under
 * the node's URI, with the keys "id", "ctid" and "f." plus the field key. removeSrc and moveTo
 * carry that metadata along with the files. getAspect gives the node itself for each aspect
 * interface it implements, and gives the file path and the tree's transform manager as two more
 * aspects.
 */
package com.velvevo.src.fs;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.ISrcMoveAspect;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.ISrcFieldsAspect;
import com.velvevo.src.feature.ids.ICtIdAspect;
import com.velvevo.src.feature.ids.IFindNodeByCtIdAspect;
import com.velvevo.src.feature.ids.IFindNodeByIdAspect;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.ids.IIdAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.ScException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A node of a SrcFsTree: a file (status 1), a folder (status 2) or nothing yet (status -1). Names
 * starting with '.' are not listed among the children, but can be reached by URI.
 */
public class SrcFsNode implements ISrcNode, IIdAspect, ICtIdAspect, IFindNodeByIdAspect, IFindNodeByCtIdAspect, IFindUriByIdAspect,
    ISrcFieldsAspect, ISrcMoveAspect {

  /** The stored fields that are computed from the node and can not be written. */
  protected static final List<String> sReadOnlyFields = List.of("srcUri", "srcNm", "srcSt", "srcDt", "srcTreeDt", "srcLen", "srcTy", "srcId", "srcCtId", "srcRefUri");

  protected final SrcFsTree fTree;
  protected final String fUri;

  /**
   * Nodes are built by the tree; each lookup in this class goes through fTree.getNode.
   */
  protected SrcFsNode(SrcFsTree pTree, String pUri) {
    fTree = pTree;
    fUri = pUri;
  }

  public SrcFsTree getTree() {
    return fTree;
  }

  public Path getPath() {
    return fTree.toPath(fUri);
  }

  @Override
  public String getSrcUri() {
    return fUri;
  }

  @Override
  public String getContentName() {
    return SrcFeatureUris.extractLeafNameFromUri(fUri);
  }

  /**
   * A path that is neither a directory nor a regular file, a missing one included, gives
   * STATUS_NULL, which getSrcId and updateField test as a negative status.
   */
  @Override
  public int getContentStatus() {
    Path vPath = getPath();
    if (Files.isDirectory(vPath)) return STATUS_FOLDER;
    if (Files.isRegularFile(vPath)) return STATUS_FILE;
    return STATUS_NULL;
  }

  @Override
  public String getContentType() {
    return null;
  }

  /**
   * Gives 0 for folders, for missing nodes and when the size can not be read.
   */
  @Override
  public long getContentSize() {
    try {
      return Files.isRegularFile(getPath()) ? Files.size(getPath()) : 0;
    } catch (IOException e) {
      return 0;
    }
  }

  @Override
  public long getLastModif() {
    try {
      return Files.getLastModifiedTime(getPath()).toMillis();
    } catch (IOException e) {
      return 0;
    }
  }

  /**
   * For a folder, gives the latest modification time of the folder and of everything below it: a
   * folder stamped 100 that holds a file stamped 250 gives 250. The one-cell array lets the
   * visitor update the maximum. A failure stops the walk, and the maximum found so far is
   * returned.
   */
  @Override
  public long getTreeLastModif() {
    if (getContentStatus() != STATUS_FOLDER) return getLastModif();
    long[] vMax = {0};
    try {
      Files.walkFileTree(getPath(), new SimpleFileVisitor<>() {
        @Override
        public FileVisitResult preVisitDirectory(Path pDir, BasicFileAttributes pAttrs) {
          vMax[0] = Math.max(vMax[0], pAttrs.lastModifiedTime().toMillis());
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path pFile, BasicFileAttributes pAttrs) {
          vMax[0] = Math.max(vMax[0], pAttrs.lastModifiedTime().toMillis());
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      // unreadable parts do not count
    }
    return vMax[0];
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    return fTree.getNode(pUri);
  }

  @Override
  public ISrcContent findContentByUri(String pUri) {
    return fTree.getNode(pUri);
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) {
    // The child URI is built by hand, so a child "x" of the root "" gets "/x".
    return fTree.getNode(fUri + '/' + pChildName);
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    // Names are appended to pListToAppend when it is given. A file or missing node adds nothing.
    List<String> vList = pListToAppend != null ? pListToAppend : new ArrayList<>();
    if (getContentStatus() != STATUS_FOLDER) return vList;
    try (Stream<Path> vChildren = Files.list(getPath())) {
      // Names are sorted in plain String order. A pStatusChilds other than 0 keeps only the
      // children of that status, which reads the disk once more for each child.
      vChildren.map(vP -> vP.getFileName().toString()).filter(vN -> !vN.startsWith(".")).sorted().forEach(vName -> {
        if (pStatusChilds == 0 || findNodeChild(vName).getContentStatus() == pStatusChilds) vList.add(vName);
      });
    } catch (IOException e) {
      throw new ScException("Listing failed: " + fUri, e);
    }
    return vList;
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    List<ISrcNode> vList = pListToAppend != null ? pListToAppend : new ArrayList<>();
    // Status 0 lists every child, files and folders alike.
    for (String vName : listChildrenNames(null, 0)) vList.add(findNodeChild(vName));
    return vList;
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    // A folder or a missing node gives null rather than an exception.
    if (getContentStatus() != STATUS_FILE) return null;
    InputStream vIn = Files.newInputStream(getPath());
    return pEnsureBuffered ? new BufferedInputStream(vIn) : vIn;
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    // The root and folders are refused. Missing parent folders are created, so writing
    // "/a/b/c.xml" on an empty tree creates /a and /a/b first.
    if (fUri.isEmpty() || getContentStatus() == STATUS_FOLDER) throw new ScException("Not a file: " + fUri);
    Files.createDirectories(getPath().getParent());
    OutputStream vOut = Files.newOutputStream(getPath());
    return pEnsureBuffered ? new BufferedOutputStream(vOut) : vOut;
  }

  @Override
  public void createAsFolder() throws Exception {
    Files.createDirectories(getPath());
  }

  @Override
  public void removeSrc() throws Exception {
    Path vPath = getPath();
    if (Files.isDirectory(vPath)) {
      try (Stream<Path> vAll = Files.walk(vPath)) {
        // Sorting by name count, deepest first, deletes each directory only once it is empty:
        // dir/x/y.txt goes before dir/x, and dir/x before dir.
        for (Path vP : (Iterable<Path>) vAll.sorted((a, b) -> b.getNameCount() - a.getNameCount())::iterator) Files.delete(vP);
      }
    } else {
      Files.deleteIfExists(vPath);
    }
    // The metadata of the URI is removed only after the files are gone; a failed delete throws
    // before this step.
    fTree.removeMeta(fUri);
  }

  //** Aspects */

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // These checks run first: the file path and the transform manager are not the node itself.
    // Then any aspect whose interface this class implements gives this node.
    if (pDefinition == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE) return (T) getPath();
    if (pDefinition == com.velvevo.src.feature.transform.SrcFeatureTransform.TRANSFORMMGR_ASPECT) return (T) fTree.getTransformMgr();
    if (pDefinition == ISrcNode.TYPE || pDefinition.getAspectClass().isInstance(this)) return (T) this;
    return null;
  }

  @Override
  public String getSrcId(boolean pCreate) {
    try {
      // A missing node gives null and stores no id.
      if (getContentStatus() < 0) return null;
      // newIdValue is evaluated on each call with pCreate, even when an id is already stored; only
      // a missing one gets saved.
      String vValue = pCreate ? fTree.getOrCreateMeta(fUri, "id", SrcFsTree.newIdValue()) : fTree.getMeta(fUri, "id");
      return SrcFeatureIds.buildSrcIdFromIdValue(vValue);
    } catch (Exception e) {
      throw new ScException("Reading id failed: " + fUri, e);
    }
  }

  @Override
  public String getSrcCtId() {
    try {
      if (getContentStatus() < 0) return null;
      // Unlike getSrcId, a missing ctid is always created on read.
      return SrcFeatureIds.buildSrcCtIdFromCtIdValue(fTree.getOrCreateMeta(fUri, "ctid", SrcFsTree.newIdValue()));
    } catch (Exception e) {
      throw new ScException("Reading ctid failed: " + fUri, e);
    }
  }

  @Override
  public String findUriById(String pSrcId) {
    try {
      // A string that is not an "id:" id gives null without a lookup.
      return SrcFeatureIds.isSrcId(pSrcId) ? fTree.findUriByMeta("id", SrcFeatureIds.extractIdValueFromSrcId(pSrcId)) : null;
    } catch (Exception e) {
      throw new ScException("Finding id failed: " + pSrcId, e);
    }
  }

  @Override
  public ISrcNode findNodeById(String pSrcId) {
    String vUri = findUriById(pSrcId);
    return vUri != null ? fTree.getNode(vUri) : null;
  }

  @Override
  public ISrcNode findNodeByCtId(String pSrcCtId) {
    try {
      String vUri = fTree.findUriByMeta("ctid", SrcFeatureIds.extractCtIdValueFromSrcCtId(pSrcCtId));
      return vUri != null ? fTree.getNode(vUri) : null;
    } catch (Exception e) {
      throw new ScException("Finding ctid failed: " + pSrcCtId, e);
    }
  }

  /** Stored fields are kept as "b:" boolean, "s:" string or "j:" JSON text. */
  @Override
  public Object getFieldValue(String pKey) {
    try {
      String vValue = fTree.getMeta(fUri, "f." + pKey);
      if (vValue == null) return null;
      // The first character picks the type and the value starts after the two-character prefix:
      // "b:true" gives Boolean.TRUE, "s:abc" gives "abc", and any other prefix is parsed as JSON.
      switch (vValue.charAt(0)) {
        case 'b': return Boolean.valueOf(vValue.substring(2));
        case 's': return vValue.substring(2);
        default: return new JsonParser().parseValue(vValue.substring(2));
      }
    } catch (Exception e) {
      throw new ScException("Reading field '" + pKey + "' failed: " + fUri, e);
    }
  }

  @Override
  public void updateField(String pKey, Object pValue) throws Exception {
    // Computed fields are refused before the node's existence is checked.
    if (sReadOnlyFields.contains(pKey)) throw new ScException("Field '" + pKey + "' is read only.");
    if (getContentStatus() < 0) throw new ScException("Source not found: " + fUri);
    FieldsCollectorBuilder.declareDataKey(pKey);
    String vValue;
    // Boolean.TRUE is stored as "b:true", and any CharSequence as "s:" plus its text; other values
    // go through JsonSerializer. A null value is passed to setMeta as it is.
    if (pValue == null) vValue = null;
    else if (pValue instanceof Boolean) vValue = "b:" + pValue;
    else if (pValue instanceof CharSequence) vValue = "s:" + pValue;
    else vValue = "j:" + JsonSerializer.stringify(pValue);
    fTree.setMeta(fUri, "f." + pKey, vValue);
  }

  @Override
  public ISrcNode moveTo(String pTargetUri) throws Exception {
    // The target node is resolved by URI in the same tree.
    SrcFsNode vTarget = fTree.getNode(pTargetUri);
    // Missing parent folders of the target are created. Files.move without options fails when the
    // target already exists.
    Files.createDirectories(vTarget.getPath().getParent());
    Files.move(getPath(), vTarget.getPath());
    // The metadata follows only when the file move succeeded. The returned node has the new URI;
    // this node still names the old one.
    fTree.moveMeta(fUri, pTargetUri);
    return vTarget;
  }

  @Override
  public String toString() {
    return getPath().toString();
  }

  @Override
  public boolean equals(Object pOther) {
    // Two nodes are equal when they share the same tree instance and URI; hashCode uses the URI
    // alone, which stays consistent with this.
    return pOther instanceof SrcFsNode && ((SrcFsNode) pOther).fTree == fTree && ((SrcFsNode) pOther).fUri.equals(fUri);
  }

  @Override
  public int hashCode() {
    return fUri.hashCode();
  }
}
