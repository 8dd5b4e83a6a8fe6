package eu.velvevo.src.transform;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.transform.img.TransformImg2Img;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transforms of a tree or of a universe, by code. The result of a transform is kept in memory;
 * with pUseCache, a result already made for the same node version and parameters is given again.
 */
public class TransformMgr implements ITransformMgr {
  protected final Map<String, ITransform> fTransforms = new LinkedHashMap<>();
  protected final Map<String, TransformedNode> fCache = new ConcurrentHashMap<>();

  /** A manager holding the transforms of the program ("img2img"). */
  public TransformMgr() {
    addTransform(new TransformImg2Img());
  }

  public void addTransform(ITransform pTransform) {
    fTransforms.put(pTransform.getCode(), pTransform);
  }

  public ITransform getTransform(TfmParams pParams) {
    String vCode = pParams.getTransformCode();
    return vCode != null ? fTransforms.get(vCode) : null;
  }

  public ISrcNode transform(ISrcNode pNode, TfmParams pParams, boolean pUseCache) throws Exception {
    ITransform vTransform = getTransform(pParams);
    if (vTransform == null) throw new ScException("Unknown transform: " + pParams.getTransformCode());
    // An item folder holding its content under its own name (a binary item) is transformed by
    // its content; another folder gives its files transformed.
    if (pNode != null && pNode.getContentStatus() == ISrcNode.STATUS_FOLDER) {
      ISrcNode vContent = pNode.findNodeChild(pNode.getContentName());
      if (vContent == null || vContent.getContentStatus() != ISrcNode.STATUS_FILE) return new TransformedFolder(pNode, pParams, pUseCache);
      pNode = vContent;
    }
    if (pNode == null || pNode.getContentStatus() != ISrcNode.STATUS_FILE) return null;
    String vKey = pNode.getSrcUri() + '\n' + pNode.getLastModif() + '\n' + pParams;
    if (pUseCache) {
      TransformedNode vCached = fCache.get(vKey);
      if (vCached != null) return vCached;
    }
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    vTransform.transform(pNode, pParams, vOut);
    String vExt = vTransform.getFileExtension(pParams);
    String vName = pNode.getContentName();
    if (vExt != null) {
      int vDot = vName.lastIndexOf('.');
      vName = (vDot > 0 ? vName.substring(0, vDot) : vName) + vExt;
    }
    TransformedNode vResult = new TransformedNode(pNode, vName, vTransform.getContentType(pParams), vOut.toByteArray());
    if (pUseCache) fCache.put(vKey, vResult);
    return vResult;
  }

  /** A folder seen through the transform: its files (and those of its sub folders) transformed by the same parameters. */
  protected class TransformedFolder extends SrcNodeWrapper {
    protected final TfmParams fParams;
    protected final boolean fUseCache;

    protected TransformedFolder(ISrcNode pFolder, TfmParams pParams, boolean pUseCache) {
      super(pFolder);
      fParams = pParams;
      fUseCache = pUseCache;
    }

    @Override
    protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
      try {
        return transform(pSubSource, fParams, fUseCache);
      } catch (Exception e) {
        throw new ScException("Transform '" + fParams + "' failed for " + pSubSource.getSrcUri(), e);
      }
    }
  }
}
