package eu.velvevo.core.universe;

import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.SrcFsTree;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import java.net.URI;
import java.nio.file.Path;
import java.util.Map;

/**
 * Base of the SAX loaders of a universe configuration's fragments.
 */
public abstract class UniverseSubLoaderBase extends FragmentSaxHandlerBase {
  protected IUniverse.IUniverseInternal fUniverse;
  protected IDataResolver fDataResolver;
  /** The node of the configuration file being read. */
  protected Object fContext;

  public void setUniverse(IUniverse.IUniverseInternal pUniverse) {
    fUniverse = pUniverse;
  }

  public void setCurrentDataResolver(IDataResolver pDataResolver) {
    fDataResolver = pDataResolver;
  }

  public void setContext(Object pContext) {
    fContext = pContext;
  }

  public ISrcNode getCurrentSrcNode() {
    if (fContext instanceof ISrcNode) return (ISrcNode) fContext;
    // The configuration file as the child of a source tree over its folder.
    Path vFile = Path.of(URI.create(String.valueOf(fContext)));
    return new SrcFsTree(vFile.getParent(), null).getRootNode().findNodeChild(vFile.getFileName().toString());
  }

  public Path resolvePath(String pPath) {
    return pPath == null ? null : fDataResolver.resolvePath(replaceSystemProps(pPath));
  }

  public Path resolveAsPath(String pPath) {
    return resolvePath(pPath);
  }

  /** Replaces each ${name} by the system property of that name. */
  public String replaceSystemProps(String pText) {
    if (pText == null) return null;
    StringBuilder vSb = new StringBuilder();
    int vPos = 0;
    int vStart;
    while ((vStart = pText.indexOf("${", vPos)) >= 0) {
      int vEnd = pText.indexOf('}', vStart);
      if (vEnd < 0) break;
      vSb.append(pText, vPos, vStart);
      String vValue = System.getProperty(pText.substring(vStart + 2, vEnd));
      vSb.append(vValue != null ? vValue : pText.substring(vStart, vEnd + 1));
      vPos = vEnd + 1;
    }
    return vSb.append(pText.substring(vPos)).toString();
  }

  /** The system properties, which configuration values may refer to. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Map<String, ?> getInitProperties() {
    return (Map) System.getProperties();
  }
}
