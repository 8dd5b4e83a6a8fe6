package com.velvevo.src.feature.alternateurl;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.nio.file.Path;

/**
 * Other ways to reach a node: the local file that holds it.
 */
public class SrcFeatureAlternateUrl {

  /** The local file of a node backed by the file system. */
  public static final ISrcAspectDef<Path> FILEPATH_ASPECT_TYPE = new SrcAspectDef<>(Path.class);

  /** The local file path of the node, null when it has none or it does not exist. */
  public static String getFilePath(com.velvevo.src.ISrcContent pContent) {
    return pContent instanceof ISrcNode ? getFilePath((ISrcNode) pContent) : null;
  }

  public static String getFilePath(ISrcNode pNode) {
    Path vPath = pNode.getAspect(FILEPATH_ASPECT_TYPE);
    return vPath != null && pNode.getContentStatus() > 0 ? vPath.toAbsolutePath().toString() : null;
  }
}
