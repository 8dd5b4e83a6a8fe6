/*
 * Rewrites reference URIs for an export. A reference given as a source id is first resolved to a
 * URI against the base node, keeping any fragment. The result is then returned either as that
 * absolute URI or, in relative mode, as a path relative to the inherited target source. URIs under
 * an exception root stay absolute even in relative mode. Any failure is logged and the reference
 * is kept unchanged.
 */
package eu.velvevo.facet.export;

import com.velvevo.m.bdp.module.rename.HRenamingPlan;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;

import java.util.Set;

public class ExportRenamingPlan extends HRenamingPlan{
  /**
   * Node against which source ids are resolved in getSrcUri.
   */
  protected ISrcNode fSrcBase = null;
  protected boolean fRelativeUri;
  /**
   * May be null, meaning no exceptions; otherwise each entry is a root URI whose descendants stay
   * absolute.
   */
  protected Set<String> fRelativeExceptRoots;
  
  public ExportRenamingPlan(ISrcNode pSrcBase, boolean pRelativeUri) {
    this(pSrcBase, pRelativeUri, null);
  }

  /** pExceptRelativeSpaces : si fRelativeUri est true, l'usage est d'indiquer les références externes, les autres restent relatives. */
  public ExportRenamingPlan(ISrcNode pSrcBase, boolean pRelativeUri, Set<String> pExceptRelativeSpaces) {
    fSrcBase = pSrcBase;
    fRelativeUri = pRelativeUri;
    fRelativeExceptRoots = pExceptRelativeSpaces;
  }

  @Override
  public String getNewRefUri(String pOldRefUri) {
    try {
      String vSrcUri = getSrcUri(pOldRefUri);
      // A null resolution keeps the original reference rather than emitting an empty one.
      if(vSrcUri == null)
        return pOldRefUri;
        
      if(fRelativeUri){
        // Without a target there is nothing to be relative to, so the absolute URI is returned.
        if(fTargetSrc == null)
          return vSrcUri;
        if(isInExceptRelativeRoots(vSrcUri))
          return vSrcUri;
        return SrcFeaturePaths.buildRelativePathBetween2Uri(fTargetSrc.getSrcUri(), true, vSrcUri);
      }else{
        return vSrcUri;
      }
    } catch(Exception e){
      // Catching every exception keeps one bad reference from aborting the export; control falls
      // through to return the old reference.
      LogMgr.publishException(e);
    }
    return pOldRefUri;
  }

  protected boolean isInExceptRelativeRoots(String pSrcUri) {
    if(fRelativeExceptRoots == null)
      return false;
    for (String vRoot : fRelativeExceptRoots) {
      // The first root that equals the URI or is one of its ancestors ends the search.
      if(SrcFeatureUris.isAncestorOrSameUri(vRoot, pSrcUri))
        return true;
    }
    return false;
  }

  protected String getSrcUri(String pOldRefUri) throws Exception {
    if (SrcFeatureIds.isSrcId(pOldRefUri)) {// l'uri est un id : on la résout depuis fSrcBase
      // The fragment is split off so only the id part is looked up, then appended back to the
      // resolved URI.
      String vFragment = SrcFeaturePaths.extractFragment(pOldRefUri);
      if (vFragment != null) {
        String vSrcId = SrcFeaturePaths.extractPathWithoutFragment(pOldRefUri, vFragment);
        return SrcFeaturePaths.appendFragment(SrcFeatureIds.findUriById(fSrcBase, vSrcId), vFragment);
      }
      return SrcFeatureIds.findUriById(fSrcBase, pOldRefUri);
    }
    return pOldRefUri;
  }

  @Override
  public boolean isInPlan(String pRefUri) {
    // This plan only maps URIs; membership queries are rejected with an exception.
    throw new ScException("Not usable here.");
  }
}
