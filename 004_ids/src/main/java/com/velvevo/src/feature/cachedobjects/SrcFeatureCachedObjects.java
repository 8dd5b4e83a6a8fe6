package com.velvevo.src.feature.cachedobjects;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import org.w3c.dom.Document;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Objects built from the content of a source and kept while the content does not change. The DOM
 * of an XML file is kept per file path and last modification date; a changed file is parsed again.
 */
public class SrcFeatureCachedObjects {

  /** An object built from a content at its date srcDt. */
  public static class CachedObject {
    protected final Object fCache;
    protected final long fSrcDt;

    public CachedObject(Object pCache, long pSrcDt) {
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

  protected static final Map<String, CachedObject> sDoms = new ConcurrentHashMap<>();

  /**
   * The DOM of an XML file, null when pContent is null, no file or not well-formed XML.
   * pOnlyIfInCache answers only a DOM already built.
   */
  public static CachedObject getCachedDom(ISrcContent pContent, boolean pOnlyIfInCache) {
    if (!(pContent instanceof ISrcNode)) return null;
    ISrcNode vNode = (ISrcNode) pContent;
    if (vNode.getContentStatus() != ISrcNode.STATUS_FILE) return null;
    long vDt = vNode.getLastModif();
    Path vPath = vNode.getAspect(SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE);
    String vKey = vPath != null ? vPath.toString() : null;
    CachedObject vCached = vKey != null ? sDoms.get(vKey) : null;
    if (vCached != null && vCached.fSrcDt == vDt && vCached.fCache != null) return vCached;
    if (pOnlyIfInCache) return null;
    try (InputStream vIn = vNode.newInputStream(true)) {
      if (vIn == null) return null;
      DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
      vFactory.setNamespaceAware(true);
      DocumentBuilder vBuilder = vFactory.newDocumentBuilder();
      vBuilder.setErrorHandler(null);
      Document vDoc = vBuilder.parse(vIn);
      vCached = new CachedObject(vDoc, vDt);
      if (vKey != null) sDoms.put(vKey, vCached);
      return vCached;
    } catch (Exception e) {
      if (vKey != null) sDoms.remove(vKey);
      return null;
    }
  }
}
