/*
 * Supplies an export view of a workspace item. When the item's type may hold references to rename,
 * the item is wrapped in a node whose content stream is rewritten by the type's rename module
 * using a renaming plan; otherwise the item itself is returned. getFacet builds an absolute-URI
 * plan rooted at the item, while exportItem uses the caller's plan. The inner wrapper builds the
 * renamed stream lazily. Its size field records whether it holds a renamed stream, must fall back
 * to the unwrapped source, or still has to measure its length.
 */
package eu.velvevo.facet.export;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class FacetExport extends Facet implements IFacetExporter{
  
  public FacetExport(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule, null);
  }

  
  /**
   * Donne à la fédération la facette d'export. La facette d'export renvoie l'export du pSrcItem.
   */
  @Override
  public ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, TfmParams pParams) throws Exception{
    // S'il n'y a aucun traitement des uris à faire, on utilise la source
    if(!hasRefUriToRename(pSrcItem))
      return pSrcItem;
    // Relative mode is off, so references come out as absolute URIs.
    return xExportItem(new ExportRenamingPlan(pSrcItem, false), pSrcItem, pParams);   
  }

  @Override
  public ISrcNode exportItem(IHRenamingPlan pRenamingPlan, IWspSrc pSrcItem, TfmParams pTfmParams) throws Exception{
    // S'il n'y a aucun traitement des uris à faire, on utilise la source
    if(!hasRefUriToRename(pSrcItem))
      return pSrcItem;
    return xExportItem(pRenamingPlan, pSrcItem, pTfmParams);
  }
  
  protected boolean hasRefUriToRename(IWspSrc pSrcItem) throws Exception{
    // S'il n'y a ni contenu ni attribut à renommer, on renvoie false
    IItem vItem = pSrcItem.getAspect(IWspSrc.ITEM_ASPECT_TYPE);
    IItemType vItemType = vItem.getItemType();
    // Content status 2 together with a rename module is enough to require renaming.
    if((vItemType.getItemContentStatus() == 2) && (vItemType.getModuleRename() != null))
      return true;
    // A stream that the save module reports as unknown also goes through renaming.
    if(vItemType.getModuleSave().isUnknownStream(vItem, WspSrcUtil.extractItemUriRes(pSrcItem.getSrcUri())))
      return true;
    
    if(vItem.countAttrs()>0){
      Iterator<IItemAttr> vIterator = vItem.getAttrs();
      while(vIterator.hasNext()){
        IItemAttr vAttr = vIterator.next();
        // A single attribute of type "Ref" is enough; the scan stops at the first one.
        if("Ref".equals(vAttr.getAttrType())){
          return true;
        }
      }
    }
    return false;
  }

  protected ISrcNode xExportItem(IHRenamingPlan pRenamingPlan, IWspSrc pSrcNode, TfmParams pParams) throws Exception{
    // Nothing is read here; the stream is only built when content or size is requested.
    return new SrcNodeRenamedStreams(pSrcNode, pRenamingPlan);
  }
  
  public class SrcNodeRenamedStreams extends SrcNodeWrapper{
    
    protected IHRenamingPlan fRenamingPlan;
    /**
     * Holds the renamed stream until newInputStream hands it out; it is then null and rebuilt on
     * the next request.
     */
    protected IByteStream fStream = null;
    /**
     * Transitions: -3 becomes -1 when the rename module yields a stream and -2 otherwise; -2 never
     * changes afterwards.
     */
    protected long fContentSize = -3; // -3 => inconnue, -2 => sous-source, -1 => à calculer, >=0=> taille
    
    public SrcNodeRenamedStreams(ISrcNode pSubSource, IHRenamingPlan pRenamingPlan) {
      super(pSubSource);
      fRenamingPlan = pRenamingPlan;
    }
    
    @Override
    protected boolean isAspectFromSubSourceAllowed(ISrcAspectDef pDefinition) {
      // Content-reading aspects are blocked from the wrapped source, so readers go through this
      // wrapper's renamed stream.
      if (pDefinition.canReadContent())
        return false;
      return super.isAspectFromSubSourceAllowed(pDefinition);
    }

    @Override
    public InputStream newInputStream(boolean pEnsureBuffered) throws Exception{
      buildStream();
      if(fContentSize == -2){// c'est la sous_source qu'il faut utiliser
        return super.newInputStream(pEnsureBuffered);
      }
      if(fStream == null)
        buildStream();// pour être sûr d'avoir un stream
      InputStream vIn = fStream.getInputStream(true);
      // Each stream is handed out once; the next call rebuilds from the source, since the size is
      // no longer -3.
      fStream = null;// le stream est consommé
      return vIn;
    }

    @Override
    public long getContentSize(){
      try{
        buildStream();
        if(fContentSize == -2){// c'est la sous_source qu'il faut utiliser
          return super.getContentSize();
        }
        if(fContentSize == -1){// il faut calculer la taille
          // Measuring needs the whole content. The stream is materialized as a blob and kept in
          // fStream, so a following newInputStream reads those bytes without renaming again.
          fStream = fStream.transformAsBlob();
          fContentSize = ((IBlob)fStream).getLength();
        }
        return fContentSize;
      }catch(Exception e){
        // getContentSize cannot throw checked exceptions, so failures are wrapped unchecked.
        throw TunneledException.wrap(e);
      }
    }
    
    protected @NotNull ISrcNode xCreateSrcNode(@NotNull ISrcNode pSubSource) {
      // Children are wrapped with the same plan so nested content is renamed too.
      return new SrcNodeRenamedStreams(pSubSource, fRenamingPlan);
    }
    
    protected void buildStream() throws Exception{
      if(fStream != null || fContentSize == -2)
        return;
      // The first attempt renames only when the sub-node is a file; later rebuilds, whose size is
      // no longer -3, always try.
      if(fContentSize != -3 || getSubSrcNode().getContentStatus() == ISrcNode.STATUS_FILE){
        try{
          IHModuleRename vRenameModule = FacetExport.this.getType().getModuleRename();
          if(vRenameModule != null){
            fStream = vRenameModule.applyRenamingPlanOnStream(fRenamingPlan, getSubSrcNode(), null, getSubSrcNode());
            if(fStream != null){
              // The first successful build marks the size as to be computed; a rebuild keeps an
              // already measured size.
              if(fContentSize == -3)
                fContentSize = -1;
              return;
            }
          }
        }catch(Exception e){
          // A rename failure is logged and falls through to the fallback below instead of
          // propagating.
          LogMgr.publishException(e, "Rename stream failed : " + fSubSrcContent.getSrcUri());
        }
      }
      // Only when the first attempt produced no renamed stream does the wrapper switch to the
      // unwrapped source for good.
      if(fContentSize == -3)
        fContentSize = -2;
    }
  }

}
