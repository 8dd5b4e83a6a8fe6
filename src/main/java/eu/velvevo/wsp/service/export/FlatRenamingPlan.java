/*
 * Plans a flat export: each chosen source node is placed at the top of a new tree under its own
 * content name, made unique by a numeric suffix. References are later rewritten through the
 * recorded source-to-target renamings, so a path under a renamed node keeps its tail below the new
 * name. computePlan or computePlanSingleCopy must run first, since only they fill fRenamings.
 */
package eu.velvevo.wsp.service.export;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.lnk.TreeSrcNodeLnkProvider;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.facet.export.ExportRenamingPlan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlatRenamingPlan extends ExportRenamingPlan
{
  /**
   * Tries "/name" first, then inserts "_2", "_3" and so on before the part from the first dot:
   * with "/pic.tar.gz" and "/pic_2.tar.gz" taken, the result is "/pic_3.tar.gz", while ".cfg" (dot
   * at index 0) becomes "/.cfg_2".
   */
  public static String findUniqueUri(TreeSrcNodeLnkProvider pTree, ISrcNode pChild)
  {
    String vName = pChild.getContentName();
    String vUri = "/" + vName;
    if (pTree.isUriOccupied(vUri))
    {
      int vExtOffset = vName.indexOf('.');
      String vUriStem = "/" + (vExtOffset > 0 ? vName.substring(0, vExtOffset) : vName);
      String vExt = vExtOffset > 0 ? vName.substring(vExtOffset) : "";
      int vCount = 2;
      do
      {
        vUri = vUriStem + '_' + vCount++ + vExt;
      }
      while (pTree.isUriOccupied(vUri));
    }
    return vUri;
  }

  /**
   * Source URI of each exported node mapped to its target URI in the plan tree.
   */
  protected Map<String, String> fRenamings = new HashMap<String, String>();

  public FlatRenamingPlan(ISrcNode pSrcBase, boolean pRelativeUri, Set<String> pExceptRelativeSpaces)
  {
    super(pSrcBase, pRelativeUri, pExceptRelativeSpaces);
  }

  public TreeSrcNodeLnkProvider computePlan(List<ISrcNode> pListNodes, SvcExportDialog pDialog) throws Exception
  {
    TreeSrcNodeLnkProvider vTree = new TreeSrcNodeLnkProvider();
    // List order decides naming: each addNode puts its leaf in the tree that the next
    // findUniqueUri checks, so the first node with a name gets it bare.
    for (ISrcNode vChild : pListNodes)
    {
      pDialog.checkSrcExist(vChild);
      String vUri = findUniqueUri(vTree, vChild);
      addNode(vUri, vChild, vTree, pDialog);
    }
    return vTree;
  }

  /**
   * The given target URI is used as is, without a uniqueness check.
   */
  public TreeSrcNodeLnkProvider computePlanSingleCopy(ISrcNode pFrom, String pSrcUriTo, SvcExportDialog pDialog) throws Exception
  {
    TreeSrcNodeLnkProvider vTree = new TreeSrcNodeLnkProvider();
    addNode(pSrcUriTo, pFrom, vTree, pDialog);
    return vTree;
  }

  protected void addNode(String pTargetUri, ISrcNode pSrcNode, TreeSrcNodeLnkProvider pTree, SvcExportDialog pDialog)
  {
    fRenamings.put(pSrcNode.getSrcUri(), pTargetUri);
    pTree.addLeaf(pTargetUri, pDialog.createExportNode(pSrcNode, this));
  }

  @Override
  public String getNewRefUri(String pOldRefUri)
  {
    try
    {
      String vOldUri = getSrcUri(pOldRefUri);
      if (vOldUri == null)
      {
        return pOldRefUri;
      }
      // The fragment is split off for the lookup and reattached to the new uri.
      String vFrag = SrcFeaturePaths.extractFragment(vOldUri);
      String vNewUri = SrcFeaturePaths.appendFragment(getNewSrcUri(SrcFeaturePaths.extractPathWithoutFragment(vOldUri, vFrag)), vFrag);
      // When no renaming covers the path, the resolved source URI is returned instead of the
      // original reference.
      if (vNewUri == null)
      {
        return vOldUri;
      }
      // The new URI stays absolute when relative links are off, when there is no target node, or
      // inside an excepted root; otherwise it is made relative to the target node's own new URI.
      if (!fRelativeUri)
      {
        return vNewUri;
      }
      if (fTargetSrc == null) // On ne fait pas des liens relatifs.
      {
        return vNewUri;
      }
      else if (this.isInExceptRelativeRoots(vNewUri))
      {
        return vNewUri;
      }
      else
      {
        String vFromNewUri = getNewSrcUri(fTargetSrc.getSrcUri());
        return SrcFeaturePaths.buildRelativePathBetween2Uri(vFromNewUri, true, vNewUri);
      }

    }
    catch (Exception e)
    {
      LogMgr.publishException(e);
      return super.getNewRefUri(pOldRefUri);
    }
  }

  protected String getNewSrcUri(String pOldSrcUri)
  {
    // Uses the first renaming, in map iteration order, whose source equals or contains the URI,
    // and appends the rest: with "/a/b" renamed "/b_2", "/a/b/c.xml" gives "/b_2/c.xml"; no match
    // gives null.
    for (Map.Entry<String, String> vRenaming : fRenamings.entrySet())
    {
      if (SrcFeatureUris.isAncestorOrSameUri(vRenaming.getKey(), pOldSrcUri))
      {
        return vRenaming.getValue() + pOldSrcUri.substring(vRenaming.getKey().length());
      }
    }
    return null;
  }

  @Override
  public boolean isInPlan(String pRefUri)
  {
    try
    {
      String vSrcUri = pRefUri;
      // Ids are first resolved against fSrcBase; any failure is logged and counts as not planned.
      if (SrcFeatureIds.isSrcId(pRefUri))
      {
        vSrcUri = SrcFeatureIds.findUriById(fSrcBase, pRefUri);
      }
      return getNewSrcUri(vSrcUri) != null;
    }
    catch (Exception e)
    {
      LogMgr.publishException(e);
      return false;
    }
  }

}
