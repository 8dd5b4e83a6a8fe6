package com.velvevo.src.feature.cachedobjects;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.commons.util.lang.TunneledException;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Objects built from the contents of nodes, kept while the content is unchanged: the DOM of XML
 * contents (an org.w3c Document, namespace aware), and the objects of ICachedObjectAspect aspects.
 * Nodes backed by files are cached by file; the cache keeps the 256 latest objects.
 */
public class SrcFeatureCachedObjects {

  /** The DOM of an XML content. */
  public static final ISrcAspectDef<ICachedObjectAspect> DOM_ASPECT_TYPE = new SrcAspectDef<>(ICachedObjectAspect.class).readContent();

  protected static final ICachedObjectAspect sDomBuilder = pContent -> {
    try (InputStream vIn = ((ISrcNode) pContent).newInputStream(true)) {
      if (vIn == null) return null;
      DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
      vFactory.setNamespaceAware(true);
      DocumentBuilder vBuilder = vFactory.newDocumentBuilder();
      // Errors are thrown, not printed.
      vBuilder.setErrorHandler(new DefaultHandler() {
        @Override
        public void fatalError(SAXParseException pE) throws SAXParseException {
          throw pE;
        }
      });
      return vBuilder.parse(vIn);
    }
  };

  /** An object with the date of the content it was built from. */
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

  protected static final Map<Object, CachedObject> sCache = Collections.synchronizedMap(new LinkedHashMap<>(64, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<Object, CachedObject> pEldest) {
      return size() > 256;
    }
  });

  /** The DOM of the node, null when it is not a file; pFromCacheOnly gives null when not cached yet. */
  public static CachedObject getCachedDom(ISrcContent pContent, boolean pFromCacheOnly) {
    return xGet(DOM_ASPECT_TYPE, sDomBuilder, pContent, pFromCacheOnly);
  }

  public static Document getDom(ISrcNode pNode, boolean pFromCacheOnly) {
    CachedObject vCached = getCachedDom(pNode, pFromCacheOnly);
    return vCached != null ? (Document) vCached.getCache() : null;
  }

  /** The object of the aspect pDef of the node, null when the node has no such aspect. */
  public static Object getObject(ISrcAspectDef<?> pDef, ISrcContent pContent, boolean pFromCacheOnly) {
    Object vAspect = pContent != null ? pContent.getAspect(pDef) : null;
    if (!(vAspect instanceof ICachedObjectAspect)) return null;
    CachedObject vCached = xGet(pDef, (ICachedObjectAspect) vAspect, pContent, pFromCacheOnly);
    return vCached != null ? vCached.getCache() : null;
  }

  protected static CachedObject xGet(ISrcAspectDef<?> pDef, ICachedObjectAspect pBuilder, ISrcContent pContent, boolean pFromCacheOnly) {
    if (!(pContent instanceof ISrcNode) || ((ISrcNode) pContent).getContentStatus() != ISrcNode.STATUS_FILE) return null;
    ISrcNode vNode = (ISrcNode) pContent;
    long vDt = vNode.getLastModif();
    Object vFile = vNode.getAspect(SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE);
    Object vKey = vFile != null ? java.util.List.of(pDef, vFile) : null;
    if (vKey != null) {
      CachedObject vCached = sCache.get(vKey);
      if (vCached != null && vCached.getSrcDt() == vDt) return vCached;
    }
    if (pFromCacheOnly) return null;
    try {
      CachedObject vCached = new CachedObject(pBuilder.buildObject(pContent), vDt);
      if (vKey != null) sCache.put(vKey, vCached);
      return vCached;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
}
