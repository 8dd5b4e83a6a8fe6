package eu.velvevo.core.agt;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.core.dialog.IContext;

/**
 * Gives the agent bags of sources. A source hands out its provider as the aspect AGTPROVIDER_ASPECT_TYPE.
 */
public interface IAgtProvider {
  ISrcAspectDef<IAgtProvider> AGTPROVIDER_ASPECT_TYPE = new SrcAspectDef<>(IAgtProvider.class);

  IAgtPrincRef resolveAgtPrincRefFromSrcPath(String pSrcPath, String pSrcUriBase, String pAgtCode, String pAlias) throws Exception;

  IAgtBag getAgtBagByRef(IAgtPrincRef pRef, IContext pContext) throws Exception;
}
