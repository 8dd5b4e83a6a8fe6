/*
 * Picks how a node becomes a spell-check paragraph, through a chain of builders keyed by ancestor
 * names. Attributes and elements holding a single text node give a ParaSingle. Other elements give
 * a ParaComplex that uses this builder's inline transforms.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.core.service.spellcheck.ISpellPara

/**
 * Capable de construire la [ITextCheckPara] correspondant à un ISpellPara
 */
open class ParaBuilder(val ancestors: Array<String>) {

  var nextMatch: ParaBuilder? = null

  var inlineTags: HashMap<String, ITextInlineTransform>? = null

  open fun addPara(from: ICoNode, to: ArrayList<ISpellPara>, svc: WspSvcTextCheck) {
    if (!matchAncestors(from, ancestors)) return nextMatch?.addPara(from, to, svc) ?: Unit
    if (from.type == ICoNode.ECoNodeType.attribute) to.add(ParaSingle(from))
    else {
      val firstCh = from.firstCh
      if (firstCh != null && firstCh.type == ICoNode.ECoNodeType.text && firstCh.next == null) to.add(ParaSingle(firstCh))
      else to.add(ParaComplex(from, this, svc))
    }
  }

  /**
   * The copy shares the same inlineTags map, which is created here if absent, so entries added
   * through either builder appear in both. nextMatch is not copied.
   */
  fun clone(): ParaBuilder {
    val cl = ParaBuilder(ancestors)
    if (inlineTags == null) inlineTags = HashMap()
    cl.inlineTags = inlineTags
    return cl
  }

}
