package com.velvevo.src.feature.cachedobjects;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.conode.CoDocument;
import eu.velvevo.xml.xalan.stree.StreeDOMBuilder;

import java.io.InputStream;

import org.xml.sax.InputSource;

/**
 * Objects built from the content of a node. The XML content is parsed into a CoDocument, both a
 * W3C document and a node tree (ICoNode). No cache is kept yet: each call parses the content.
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

  /**
   * The parsed content of a file node, null when there is no node or it is not a file. pReload (parse again
   * rather than reuse) has no effect while nothing is cached. Parse errors are thrown.
   */
  public static CachedDom getCachedDom(ISrcContent pContent, boolean pReload) throws Exception {
    ISrcNode vNode = (ISrcNode) pContent;
    if (vNode == null) return null;
    if (vNode.getContentStatus() != ISrcNode.STATUS_FILE) return null;
    long vDt = vNode.getLastModif();
    try (InputStream vIn = vNode.newInputStream(false)) {
      InputSource vSource = new InputSource(vIn);
      vSource.setSystemId(vNode.getSrcUri());
      return new CachedDom(new CoDocument(StreeDOMBuilder.parseDocument(vSource)), vDt);
    }
  }
}
