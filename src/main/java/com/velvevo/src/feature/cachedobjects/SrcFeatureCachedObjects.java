package com.velvevo.src.feature.cachedobjects;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.commons.conode.CoDocument;
import eu.velvevo.xml.xalan.stree.StreeDOMBuilder;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Objects built from the content of a node. The XML content is parsed into a CoDocument, both a
 * W3C document and a node tree (ICoNode), kept per file path while the file's date is unchanged
 * (nodes with no file path are parsed at each call).
 */
public class SrcFeatureCachedObjects {

  /** A parsed content and the date of the content it was parsed from. */
  public static class CachedDom {
    protected final Object fCache;
    protected final long fSrcDt;

    public CachedDom(Object pCache, long pSrcDt) {
      fCache = pCache;
      fSrcDt = pSrcDt;
    }

    public Object getCache() {
      return fCache;
    }

    public long getSrcDt() {
      return fSrcDt;
    }
  }

  protected static final Map<Path, CachedDom> sDoms = new ConcurrentHashMap<>();

  /**
   * The parsed content of a file node, null when there is no node or it is not a file. pReload parses it again
   * even when the cached one is up to date. Parse errors are thrown.
   */
  public static CachedDom getCachedDom(ISrcContent pContent, boolean pReload) throws Exception {
    ISrcNode vNode = (ISrcNode) pContent;
    if (vNode == null) return null;
    if (vNode.getContentStatus() != ISrcNode.STATUS_FILE) return null;
    long vDt = vNode.getLastModif();
    Path vKey = vNode.getAspect(SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE);
    CachedDom vCached = vKey != null && !pReload ? sDoms.get(vKey) : null;
    if (vCached != null && vCached.fSrcDt == vDt) return vCached;
    try (InputStream vIn = vNode.newInputStream(false)) {
      InputSource vSource = new InputSource(vIn);
      vSource.setSystemId(vNode.getSrcUri());
      vCached = new CachedDom(new CoDocument(StreeDOMBuilder.parseDocument(vSource)), vDt);
    } catch (Exception e) {
      if (vKey != null) sDoms.remove(vKey);
      throw e;
    }
    if (vKey != null) sDoms.put(vKey, vCached);
    return vCached;
  }

  /** The W3C document of a file node, null when the node is not a file. */
  public static Document getDom(ISrcNode pNode, boolean pReload) throws Exception {
    CachedDom vCached = getCachedDom(pNode, pReload);
    return vCached != null ? (Document) vCached.getCache() : null;
  }

  protected static final Map<List<Object>, CachedDom> sObjects = new ConcurrentHashMap<>();

  /**
   * The object that the node's aspect pDef (an ICachedObjectAspect) builds from its content, kept
   * per file path while the file's date is unchanged; null when the node has no such aspect.
   */
  public static Object getObject(ISrcAspectDef<?> pDef, ISrcContent pContent, boolean pReload) throws Exception {
    Object vAspect = pContent != null ? pContent.getAspect(pDef) : null;
    if (!(vAspect instanceof ICachedObjectAspect)) return null;
    ISrcNode vNode = (ISrcNode) pContent;
    long vDt = vNode.getLastModif();
    Path vPath = vNode.getAspect(SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE);
    List<Object> vKey = vPath != null ? List.of(pDef, vPath) : null;
    CachedDom vCached = vKey != null && !pReload ? sObjects.get(vKey) : null;
    if (vCached != null && vCached.fSrcDt == vDt) return vCached.fCache;
    vCached = new CachedDom(((ICachedObjectAspect) vAspect).buildObject(pContent), vDt);
    if (vKey != null) sObjects.put(vKey, vCached);
    return vCached.fCache;
  }
}
