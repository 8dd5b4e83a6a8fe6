/*
 * Extends the export for items whose leaf name changes under the renaming plan. The exported node
 * is wrapped in a folder view that lists the renamed child under its new name and resolves lookups
 * by either name to the same file. The file wrapper reports the new name and URI while delegating
 * content to the original child. Items whose leaf name is unchanged, or nodes that are not items,
 * get the parent export unchanged.
 */
package eu.velvevo.facet.export;

import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.IPathResolverAspect;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.commons.util.collections.ListFilterBase;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FacetExportRes extends FacetExport{
  
  
  protected static class SrcNodeFolderRes extends SrcNodeWrapper {
    /**
     * Captured at construction; matches lookups of this folder and of its direct children.
     */
    protected String fOldUri;
    protected String fOldName;
    protected String fNewName; 

    public SrcNodeFolderRes(ISrcNode pSubSource, String pOldName, String pNewName) {
      super(pSubSource);
      fOldUri = pSubSource.getSrcUri();
      fOldName = pOldName;
      fNewName = pNewName;
    }

    @Override
    protected Object getAspectForThis(ISrcAspectDef pDefinition) {
      if(pDefinition == IPathResolverAspect.TYPE) 
        return null; // pas utilisable... Diff éventuelle de fNameMapping entre ces 2 nodes...
      return super.getAspectForThis(pDefinition);
    }

    @Override
    public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
      // Names are collected through a filtering list that swaps the old name on the fly: with
      // fOldName "a.png" and fNewName "b.png", children [a.png, x] are listed as [b.png, x].
      final List<String> vList = pListToAppend == null ? new ArrayList<String>() : pListToAppend;
      super.listChildrenNames(new ListFilterBase<String>() {
        @Override
        public boolean add(String pEntry) {
          return vList.add(pEntry.equals(fOldName) ? fNewName : pEntry);
        }}, pStatusChilds);
      return vList;
    }

    @Override
    public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
      final List<ISrcNode> vList = pListToAppend == null ? new ArrayList<ISrcNode>() : pListToAppend;
      // Every child name from the wrapped source is resolved through findNodeChild, so the renamed
      // child comes back as a file wrapper.
      super.listChildrenNames(new ListFilterBase<String>() {
        @Override
        public boolean add(String pEntry) {
          vList.add(findNodeChild(pEntry));
          return true;
        }}, 0);
      return vList;
    }

    @Override
    public ISrcContent findContentByUri(String pUri) {
      // Content lookup delegates to node lookup so the renamed child is also found by URI.
      return findNodeByUri(pUri);
    }

    @Override
    public ISrcNode findNodeChild(String pChildName) {
      // Both names map to the wrapped child, so references using either the old or the new name
      // resolve.
      if(pChildName.equals(fOldName) || pChildName.equals(fNewName))
        return xNewResChild();
      else
        return getSubSrcNode().findNodeChild(pChildName);
    }

    @Override
    public ISrcNode findNodeByUri(String pUri) {
      if(fOldUri.equals(pUri))
        return this;
      // Example: with fOldUri "/f", "/f/b.png" resolves child "b.png" to the file wrapper; URIs
      // elsewhere go to the wrapped source.
      if(SrcFeatureUris.extractParentFromUri(pUri).equals(fOldUri))
        return findNodeChild(SrcFeatureUris.extractLeafNameFromUri(pUri));
      else
        return getSubSrcNode().findNodeByUri(pUri);
    }
    
    protected @NotNull ISrcNode xCreateSrcNode(@NotNull ISrcNode pSubSource) {
      // Children are built explicitly by findNodeChild, so the generic wrapping path is rejected.
      throw new ScException("Must not be used");
    }

    protected ISrcNode xNewResChild() {
      // The child is always fetched from the wrapped source by its old name and given this
      // folder's URI as parent.
      return new SrcNodeFileRes(getSubSrcNode().findNodeChild(fOldName), fOldUri, fNewName);
    }
  }


  
  protected static class SrcNodeFileRes extends SrcNodeWrapper {
    protected String fUri;
    protected String fName;
    
    public SrcNodeFileRes(ISrcNode pFileRes, String pParentUri, String pNewName) {
      super(pFileRes);
      // Example: parent "/f" and new name "b.png" give "/f/b.png".
      fUri = pParentUri+"/"+pNewName;
      fName = pNewName;
    }

    @Override
    public String getSrcUri() {
      return fUri;
    }

    @Override
    public String getContentName() {
      return fName;
    }

    protected @NotNull ISrcNode xCreateSrcNode(@NotNull ISrcNode pSubSource) {
      // Nodes below the renamed file are returned as they are, without wrapping.
      return pSubSource;
    }
  }

  
  public FacetExportRes(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }
  
  @Override
  public ISrcNode exportItem(IHRenamingPlan pRenamingPlan, IWspSrc pSrcItem, TfmParams pTfmParams) throws Exception {
    String vCurrentRefUri = SrcFeatureIds.getRefUri(pSrcItem);
    if(pSrcItem.getWspNodeType() == IWspSrc.WspNodeType.item){
      // Only the leaf name of the planned URI is used, to decide whether the item is renamed.
      String vNewUri = pRenamingPlan.getNewRefUri(vCurrentRefUri);
      String vNewName = SrcFeatureUris.extractLeafNameFromUri(vNewUri);
      String vOldName = pSrcItem.getContentName();
      if(!vNewName.equals(vOldName)){
        // The parent export is wrapped, so renamed streams and the name change combine.
        return new SrcNodeFolderRes(super.exportItem(pRenamingPlan, pSrcItem, pTfmParams), vOldName, vNewName);
      }
    }
    return super.exportItem(pRenamingPlan, pSrcItem, pTfmParams);
  }

}
