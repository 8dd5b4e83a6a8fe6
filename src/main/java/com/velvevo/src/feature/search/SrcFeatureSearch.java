package com.velvevo.src.feature.search;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchRequestEditable;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkDesc;

import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.LinkNameFilter;
import eu.velvevo.wsp.item.impl.WspSrcNode;
import com.velvevo.src.search.ISearchRequestCompiled;

import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Searches of nodes. A request in XML lists conditions that a node must all meet:
 * <pre>&lt;request&gt;
 *   &lt;uriPrefix value="/folder"/&gt;      the node is the URI or below it
 *   &lt;nameRegexp value=".*\.xml"/&gt;     its name matches
 *   &lt;field key="srcSt" value="1"/&gt;     the text of a field equals the value
 * &lt;/request&gt;</pre>
 */
public class SrcFeatureSearch {

  /** The conditions of a request, each of kind uriPrefix, nameRegexp or field. */
  public static class SearchRequest {
    public final List<String[]> fConditions = new ArrayList<>();
  }

  public static SearchRequest parseXmlRequest(Reader pReader) throws Exception {
    SearchRequest vReq = new SearchRequest();
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    vFactory.newSAXParser().parse(new InputSource(pReader), new DefaultHandler() {
      @Override
      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
        switch (pLocalName) {
          case "uriPrefix":
          case "nameRegexp":
            vReq.fConditions.add(new String[] {pLocalName, pAtts.getValue("value")});
            break;
          case "field":
            vReq.fConditions.add(new String[] {pLocalName, pAtts.getValue("key"), pAtts.getValue("value")});
            break;
          case "request":
            break;
          default:
            throw new IllegalArgumentException("Unknown search condition: " + pLocalName);
        }
      }
    });
    return vReq;
  }

  /** Compiles a request for the tree of pRoot. */
  public static ISearchRequestCompiled compileRequest(SearchRequest pRequest, ISrcNode pRoot) {
    List<String[]> vConds = new ArrayList<>(pRequest.fConditions);
    List<Pattern> vPatterns = new ArrayList<>();
    for (String[] vCond : vConds) vPatterns.add(vCond[0].equals("nameRegexp") ? Pattern.compile(vCond[1]) : null);
    return new ISearchRequestCompiled() {
      @Override
      public ISearchContext newContext() {
        return new ISearchContext() {};
      }

      @Override
      public boolean match(ISrcNode pNode, ISearchContext pContext) throws Exception {
        for (int i = 0; i < vConds.size(); i++) {
          String[] vCond = vConds.get(i);
          switch (vCond[0]) {
            case "uriPrefix":
              if (!SrcFeatureUris.isAncestorOrSameUri(vCond[1], pNode.getSrcUri())) return false;
              break;
            case "nameRegexp":
              if (!vPatterns.get(i).matcher(pNode.getContentName()).matches()) return false;
              break;
            default:
              if (!Objects.equals(vCond[2], Objects.toString(SrcFeatureFields.getField(pNode, vCond[1]), null))) return false;
          }
        }
        return true;
      }
    };
  }

  /** True when the node meets the request; a missing node never does. */
  public static boolean executeMatch(ISrcNode pNode, ISearchRequestCompiled pRequest, ISearchContext pContext) throws Exception {
    return pNode != null && pRequest.match(pNode, pContext);
  }

  /** A new request to fill with a main expression (LinkDesc). */
  public static ISearchRequestEditable newRequest() {
    return new ISearchRequestEditable() {
      Object fExp;

      @Override
      public ISearchRequestEditable setMainExpression(Object pExpression) {
        fExp = pExpression;
        return this;
      }

      @Override
      public Object getMainExpression() {
        return fExp;
      }
    };
  }

  /**
   * Runs a request on the tree of pBase. A LinkDesc finds the nodes that the items at or below its
   * start path lead to, followed through the items found (each node once, the start ones
   * excluded); the links are those of the workspace of the tree whose names the LinkDesc keeps.
   */
  public static Iterator<ISearchResultRow> executeSearch(ISearchRequestEditable pRequest, ISrcNode pBase) throws Exception {
    if (!(pRequest.getMainExpression() instanceof LinkDesc)) throw new IllegalArgumentException("Unknown search expression: " + pRequest.getMainExpression());
    LinkDesc vDesc = (LinkDesc) pRequest.getMainExpression();
    String vStart = vDesc.getStartPath();
    IHWorkspace vWsp = pBase.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
    List<ISearchResultRow> vRows = new ArrayList<>();
    if (vWsp == null) return vRows.iterator();
    IHReqItNetBase vReq = vWsp.hCreateReqItemNet(IHReqItNetBase.class);
    if (vDesc.getLinkNames() != null) vReq.setFilters(1, LinkNameFilter.compileFormula(vDesc.getLinkNames()));
    Set<String> vSeen = new HashSet<>();
    Deque<ISrcNode> vToScan = new ArrayDeque<>();
    vToScan.add(pBase.findNodeByUri(vStart));
    while (!vToScan.isEmpty()) {
      ISrcNode vNode = vToScan.poll();
      if (vNode.getContentStatus() == ISrcNode.STATUS_FOLDER) {
        if (SrcFeatureUris.isAncestorOrSameUri(vStart, vNode.getSrcUri())) vToScan.addAll(vNode.listChildrenNodes(null));
        continue;
      }
      HItemDefVersNet vNet = vWsp.hGetItemDefVersNet(vNode, vReq);
      for (HItemDefVersNet.HPointer vPtr = vNet != null ? vNet.fFirstPointer : null; vPtr != null; vPtr = vPtr.fNextPointer) {
        if (SrcFeatureUris.isAncestorOrSameUri(vStart, vPtr.fUriDest) || !vSeen.add(vPtr.fUriDest)) continue;
        ISrcNode vDest = WspSrcNode.toAirUriView(pBase.findNodeByUri(vPtr.fUriDest));
        vRows.add(() -> vDest);
        vToScan.add(vDest);
      }
    }
    return vRows.iterator();
  }
}
