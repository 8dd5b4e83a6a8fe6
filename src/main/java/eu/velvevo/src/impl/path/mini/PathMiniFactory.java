package eu.velvevo.src.impl.path.mini;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.SrcFsTree;

import java.nio.file.Path;

/**
 * Source nodes over single files of the file system, outside any workspace.
 */
public class PathMiniFactory {

  /** The node of the file (or folder) at pPath, which must be normalized; pReadOnly is not enforced. */
  public static ISrcNode newNodeFromNormalizedPath(Path pPath, boolean pReadOnly) {
    Path vAbs = pPath.toAbsolutePath();
    return new SrcFsTree(vAbs.getParent(), null).getNode("/" + vAbs.getFileName());
  }
}
