/*
 * Looks up agent bags for one context, checking its own alias map before the adapted provider.
 * References are always resolved by the adapted provider, so an alias takes effect only in
 * getAgtBagByRef.
 */
package eu.velvevo.core.agt.impl;

import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IAgtPrincRef;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.dialog.IContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapts an agent provider (possibly none) to one context: bags registered under an alias are found
 * first, the rest is asked to the adapted provider.
 */
public class CtxAdapterAgtProvider implements ICtxAdapterAgtProvider {
  protected IAgtProvider fSubProvider;
  protected Map<String, IAgtBag> fAliases = new HashMap<>();

  public CtxAdapterAgtProvider(IAgtProvider pSubProvider) {
    fSubProvider = pSubProvider;
  }

  @Override
  public void putAliasForAgtBag(String pAlias, IAgtBag pAgtBag) {
    // A second bag put under the same alias replaces the first.
    fAliases.put(pAlias, pAgtBag);
  }

  @Override
  public IAgtPrincRef resolveAgtPrincRefFromSrcPath(String pSrcPath, String pSrcUriBase, String pAgtCode, String pAlias) throws Exception {
    // Without an adapted provider, no reference can be resolved and null is returned.
    return fSubProvider == null ? null : fSubProvider.resolveAgtPrincRefFromSrcPath(pSrcPath, pSrcUriBase, pAgtCode, pAlias);
  }

  @Override
  public IAgtBag getAgtBagByRef(IAgtPrincRef pRef, IContext pContext) throws Exception {
    if (pRef == null) return null;
    // The reference's source URI is the alias key: a bag put under "x" is returned for any
    // reference whose getSrcUri() is "x".
    IAgtBag vBag = fAliases.get(pRef.getSrcUri());
    if (vBag != null) return vBag;
    return fSubProvider == null ? null : fSubProvider.getAgtBagByRef(pRef, pContext);
  }
}
