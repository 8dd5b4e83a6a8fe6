package eu.velvevo.wsp.agt;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;

import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.wsp.module.bsbinding.IModuleBsBinding;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The agent bag of a workspace source: its agents are read from the source's root element, and
 * it is bound to the bases of sources its subclass gives.
 */
public abstract class AgtBagWsp implements IAgtBag {
  protected IAgtProvider fAgtProvider;
  protected ISrcNode fSrcNode;

  public AgtBagWsp(IAgtProvider pAgtProvider, ISrcNode pSrcNode) throws Exception {
    fAgtProvider = pAgtProvider;
    fSrcNode = pSrcNode;
  }

  protected Element getRootSrcElement() throws Exception {
    Document vDoc = SrcFeatureCachedObjects.getDom(fSrcNode, false);
    return vDoc == null ? null : vDoc.getDocumentElement();
  }

  protected abstract List<IModuleBsBinding.IBsBinding> getBsBindings(IContext pContext) throws Exception;
}
