package com.velvevo.m.co.donnee;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.SrcFsTree;

import java.nio.file.Path;

/**
 * Resolves the data that a configuration refers to: paths relative to the configuration file.
 */
public interface IDataResolver {

  Path resolvePath(String pPath);

  /**
   * The source node of the configuration's folder, in the source tree of the file system (whose
   * source URIs are the absolute paths), from which source paths are resolved.
   */
  default ISrcNode getSrcNodeResolver() {
    return new SrcFsTree(Path.of("/"), null).getRootNode().findNodeByUri(resolvePath(".").toAbsolutePath().normalize().toString());
  }
}
