/*
 * Plans an export that puts each top-level root under a unique flat name, keeps the structure
 * below it, and gathers the nodes those roots link to into a resource space. computePlan sorts
 * roots by depth, drops roots nested in earlier ones, places the rest, collects linked nodes lying
 * outside every root, then places them under the given resource space URI relative to their
 * deepest common parent. Every placement is recorded in fMapRefUri keyed by ref URI, which
 * getNewRefUri and isInPlan later read to rewrite references, either absolute or relative to the
 * node being exported.
 */
package eu.velvevo.wsp.service.export;

import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.lnk.TreeSrcNodeLnkProvider;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;
import com.velvevo.src.search.ISearchRequestEditable;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkDesc;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.facet.export.ExportRenamingPlan;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RootAndResRenamingPlan extends ExportRenamingPlan
{

  protected static class DepthUriComparator implements Comparator<ISrcNode>
  {
    /**
     * Supplies the live URIs whose depth orders the roots.
     */
    private final SvcExportDialog fDialog;

    protected DepthUriComparator(SvcExportDialog pDialog)
    {
      fDialog = pDialog;
    }

    @Override
    public int compare(ISrcNode pS1, ISrcNode pS2)
    {
      try
      {
        // Upper URIs sort first, so that a root under another one comes after it and is dropped.
        return getDepthUri(fDialog.getLiveUri(pS1)) - getDepthUri(fDialog.getLiveUri(pS2));
      }
      catch (Exception e)
      {
        // compare cannot throw checked exceptions, so failures are tunneled out unchecked.
        throw TunneledException.wrap(e);
      }
    }

    /**
     * Counts path segments by their slashes. Example: "a/b/c" gives 3, "/a/b" gives 3, and "" gives 0.
     */
    protected int getDepthUri(String pSrcUri)
    {
      if (pSrcUri.isEmpty())
      {
        return 0;
      }
      int vResult = 1;
      int vIdx = pSrcUri.indexOf('/');
      while (vIdx >= 0)
      {
        vResult++;
        vIdx = pSrcUri.indexOf('/', vIdx + 1);
      }
      return vResult;
    }
  }

  /**
   * Ref URI of each planned node, as given by SrcFeatureIds.getRefUri, mapped to its target URI;
   * keys must be in that form for lookups to hit.
   */
  protected Map<String, String> fMapRefUri = new HashMap<String, String>();

  public RootAndResRenamingPlan(ISrcNode pSrcBase, boolean pRelativeUri, Set<String> pExceptRelativeSpaces)
  {
    super(pSrcBase, pRelativeUri, pExceptRelativeSpaces);
  }

  public TreeSrcNodeLnkProvider computePlan(SvcExportDialog pDialog, String pUriSpaceRes) throws Exception
  {
    List<ISrcNode> vRootSrcs = new ArrayList<ISrcNode>(pDialog.getAllRootNodes());
    TreeSrcNodeLnkProvider vTree = new TreeSrcNodeLnkProvider();
    Map<String, ISrcNode> vLiveUriToExportAsRes = new HashMap<String, ISrcNode>();
    vRootSrcs.sort(new DepthUriComparator(pDialog)); // all root from upper to deepest
    nextRoot:
    for (int i = 0; i < vRootSrcs.size(); i++)
    {
      ISrcNode vRoot = vRootSrcs.get(i);
      pDialog.checkSrcExist(vRoot);
      String vRootUri = vRoot.getSrcUri();
      // Because the list is sorted by depth, only earlier roots can contain this one; a contained
      // root is removed and the index stepped back so the next root is not skipped.
      for (int j = 0; j < i; j++)
      {
        if (SrcFeatureUris.isAncestor(vRootSrcs.get(j).getSrcUri(), vRootUri))
        {
          vRootSrcs.remove(i--); // as the root nodes are ordered, we know that index less than i are already processed.
          continue nextRoot;
        }
      }
      // An empty source URI is the whole workspace, which this mode refuses.
      if (vRootUri.isEmpty())
        throw new ScException("Export whole wsp in RootAndResRenamingPlan mode is not allowed.");
      // here vRoot is not descendant of previous roots
      addNode(FlatRenamingPlan.findUniqueUri(vTree, vRoot), vRoot, vTree, pDialog); // store rootNode in map fMapRefUri
    }

    // Runs only after all kept roots are placed, so each root's target URI is in fMapRefUri and
    // the root list used for skipping is final.
    for (int k = 0; k < vRootSrcs.size(); k++) // for each rootNode
    {
      ISrcNode vRoot = vRootSrcs.get(k);
      String vRootTargetUri = fMapRefUri.get(SrcFeatureIds.getRefUri(vRoot));
      // Node types other than item and space add nothing beyond the root itself.
      switch (WspSrcUtil.getWspNodeType(vRoot.getSrcUri()))
      {
        case item:
          addItemDescendantsAsRes(vRoot, pDialog, vRootSrcs, vLiveUriToExportAsRes);
          break;

        case space:
          // Each item found in the walk keeps its path below the root: root "/a/s" planned at "/s"
          // puts item "/a/s/x/y.xml" at "/s/x/y.xml". The walk then skips the item's subtree.
          SrcIteratorNode<ISrcNode> vIt = new SrcIteratorNode<ISrcNode>(vRoot);
          ISrcNode vNode = vIt.nextNode();
          while (vNode != null)
          {
            if (WspSrcUtil.getWspNodeType(vNode.getSrcUri()) == IWspSrc.WspNodeType.item)
            {
              String vTargetUri = vRootTargetUri.concat(vNode.getSrcUri().substring(vRoot.getSrcUri().length()));
              addToMapRefUri(vNode, vTargetUri); // store Item in map fMapRefUri
              addItemDescendantsAsRes(vNode, pDialog, vRootSrcs, vLiveUriToExportAsRes);
              vNode = vIt.nextSiblingOrUncle();
            }
            else
              vNode = vIt.nextNode();
          }
          break;
      }
    }
    // Resource targets are derived relative to the deepest URI that is a parent of every collected
    // live URI.
    if (!vLiveUriToExportAsRes.isEmpty())
    {
      String vCommonUri = null;
      // Starts from the parent of the first URI and climbs until it contains each next one;
      // reaching an empty URI stops with no common prefix. Example: "/lib/img/a.png" then
      // "/lib/css/b.css" give "/lib/img", then "/lib".
      commonUri:
      for (String vLiveUri : vLiveUriToExportAsRes.keySet())
      {
        if (vCommonUri != null)
        {
          if (!SrcFeatureUris.isAncestor(vCommonUri, vLiveUri))
          {
            do
            {
              vCommonUri = SrcFeatureUris.extractParentFromUri(vCommonUri);
              if (vCommonUri.length() == 0)
                break commonUri;
            }
            while (!SrcFeatureUris.isAncestor(vCommonUri, vLiveUri));
          }
        }
        else
        {
          vCommonUri = SrcFeatureUris.extractParentFromUri(vLiveUri);
          if (vCommonUri.length() == 0)
          {
            break;
          }
        }
      }
      for (ISrcNode vNodeToExport : vLiveUriToExportAsRes.values())
      {
        String vLiveUri = pDialog.getLiveUri(vNodeToExport);
        String vUriTarget;
        // With common "/lib", "/lib/img/a.png" goes to pUriSpaceRes + "/img/a.png"; with no common
        // prefix the full live URI is appended.
        if (vCommonUri.length() > 0)
        {
          vUriTarget = pUriSpaceRes + vLiveUri.substring(vCommonUri.length());
        }
        else
        {
          vUriTarget = pUriSpaceRes + vLiveUri;
        }
        addNode(vUriTarget, vNodeToExport, vTree, pDialog);
      }
    }
    return vTree;

  }

  /**
   * Collects, keyed by live URI, the nodes returned by a link search started at pRoot's source
   * URI, skipping those already collected, those in excepted relative roots, and those inside an
   * exported root's live URI, which travel with that root.
   */
  protected void addItemDescendantsAsRes(ISrcNode pRoot, SvcExportDialog pDialog, List<ISrcNode> pRootSrcs, Map<String, ISrcNode> pLiveUriToExportAsRes) throws Exception
  {
    ISearchRequestEditable vReq = SrcFeatureSearch.newRequest();
    vReq.setMainExpression(new LinkDesc().setStartPath(pRoot.getSrcUri()));
    Iterator<ISearchResultRow> vIt = SrcFeatureSearch.executeSearch(vReq, fSrcBase);
    while (vIt.hasNext())
    {
      ISrcNode vSrcNode = vIt.next().getSrcNode();

      String vLiveSrcUri = pDialog.getLiveUri(vSrcNode);
      if (pLiveUriToExportAsRes.containsKey(vLiveSrcUri))
      {
        continue; // SrcNode already planned
      }
      if (isInExceptRelativeRoots(vLiveSrcUri))
      {
        continue; 
      }
      boolean vIsInRootsExported = false;
      for (ISrcNode vRoot : pRootSrcs)
      {
        if (SrcFeatureUris.isAncestorOrSameUri(pDialog.getLiveUri(vRoot), vLiveSrcUri))
        {
          vIsInRootsExported = true;
          break;
        }
      }
      if (vIsInRootsExported)
      {
        continue; // SrcNode is descendant of a rootNode already planned
      }
      pLiveUriToExportAsRes.put(vLiveSrcUri, vSrcNode);
    }
  }

  /**
   * The target is recorded in fMapRefUri before the leaf is added, so references to this node can
   * be rewritten.
   */
  protected void addNode(String pTargetUri, ISrcNode pSrcNode, TreeSrcNodeLnkProvider pTree, SvcExportDialog pDialog) throws Exception
  {
    addToMapRefUri(pSrcNode, pTargetUri);
    pTree.addLeaf(pTargetUri, pDialog.createExportNode(pSrcNode, this));
  }

  /**
   * Use this method when you manually add a planned export child. If you don't do this the ref wont be updated with the new uri.
   * 
   * @param pSrcNode
   * @param pTargetUri
   * @throws Exception
   */
  public void addToMapRefUri(ISrcNode pSrcNode, String pTargetUri) throws Exception
  {
    fMapRefUri.put(SrcFeatureIds.getRefUri(pSrcNode), pTargetUri);

  }

  @Override
  public String getNewRefUri(String pOldRefUri)
  {
    try
    {
      // The fragment is split off for the lookup and reattached to whatever URI is returned.
      String vFrag = SrcFeaturePaths.extractFragment(pOldRefUri);
      String vOldUri;
      if (vFrag != null)
      {
        vOldUri = SrcFeaturePaths.extractPathWithoutFragment(pOldRefUri, vFrag);
      }
      else
      {
        vOldUri = pOldRefUri;
      }
      String vNewSrcUri = fMapRefUri.get(vOldUri);
      // A miss on the raw key is retried with the canonical ref URI of the node it resolves to; a
      // resolved node outside the plan becomes its own source URI, and an unresolved reference is
      // returned unchanged.
      if (vNewSrcUri == null)
      {
        ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(fSrcBase, vOldUri);
        if (vNode != null)
        {
          String vResolvedOldRefUri = SrcFeatureIds.getRefUri(vNode);
          vNewSrcUri = fMapRefUri.get(vResolvedOldRefUri);
          if (vNewSrcUri == null)
          {
            return SrcFeaturePaths.appendFragment(vNode.getSrcUri(), vFrag);
          }
        }
      }
      if (vNewSrcUri == null)
      {
        return pOldRefUri;
      }
      // The planned URI stays absolute when relative links are off, when there is no target node,
      // or inside an excepted root.
      if (!fRelativeUri)
      {
        return SrcFeaturePaths.appendFragment(vNewSrcUri, vFrag);
      }
      if (fTargetSrc == null) // On ne fait pas des liens relatifs.
      {
        return SrcFeaturePaths.appendFragment(vNewSrcUri, vFrag);
      }
      else if (this.isInExceptRelativeRoots(vNewSrcUri))
      {
        return SrcFeaturePaths.appendFragment(vNewSrcUri, vFrag);
      }
      else
      {
        try
        {
          String vFromSrcUri;
          // Relative paths start where the node being exported lands: for a resource, its item's
          // planned URI plus the resource part inside the item; otherwise the node's own planned
          // URI.
          if (WspSrcUtil.getWspNodeType(fTargetSrc.getSrcUri()) == IWspSrc.WspNodeType.resource)
          {
            ISrcNode vTargetSrcItem = fTargetSrc.findNodeByUri(WspSrcUtil.extractItemUri(fTargetSrc.getSrcUri()));
            String vFromRefUri = SrcFeatureIds.getRefUri(vTargetSrcItem);
            vFromSrcUri = fMapRefUri.get(vFromRefUri).concat(WspSrcUtil.extractItemUriRes(fTargetSrc.getSrcUri()));
          }
          else
          {
            String vFromRefUri = SrcFeatureIds.getRefUri(fTargetSrc);
            vFromSrcUri = fMapRefUri.get(vFromRefUri);
          }
          return SrcFeaturePaths.appendFragment(SrcFeaturePaths.buildRelativePathBetween2Uri(vFromSrcUri, true, vNewSrcUri), vFrag);
        }
        catch (Exception e)
        {
          // A failure while building the relative path leaves the reference as it was.
          LogMgr.publishException(e);
          return pOldRefUri;
        }

      }

    }
    catch (Exception e)
    {
      // Any other failure is logged and the base plan's answer is used.
      LogMgr.publishException(e);
      return super.getNewRefUri(pOldRefUri);
    }

  }

  @Override
  public boolean isInPlan(String pRefUri)
  {
    // Only exact ref URI keys count; unlike getNewRefUri, no id or fragment is resolved here.
    return fMapRefUri.containsKey(pRefUri);
  }

}
