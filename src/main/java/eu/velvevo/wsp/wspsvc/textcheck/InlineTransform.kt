/*
 * Wraps an inline element's children in optional prefix and suffix text. best always returns
 * itself, so it ends any chain. The prefix and suffix get no node entry in the paragraph.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode

/**
 * Aide à la construction d'un texte support pour le contrôle orthographique
 */
class InlineTransform(val prefix: String?, val suffix: String?) : ITextInlineTransform {
  override var nextMatch: ITextInlineTransform? = null
  override fun best(node: ICoNode): InlineTransform = this
  override fun build(tag: ICoNode, inPara: ParaComplex, builder: ParaBuilder, svc: WspSvcTextCheck) {
    if (prefix != null) inPara.paraText.append(prefix)
    inPara.buildChildren(tag, builder, svc)
    if (suffix != null) inPara.paraText.append(suffix)
  }
}
