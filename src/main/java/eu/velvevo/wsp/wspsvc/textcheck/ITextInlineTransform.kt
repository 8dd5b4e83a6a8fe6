package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode

/**
 * Aide à la construction d'un texte support pour le contrôle orthographique
 */
interface ITextInlineTransform {
  fun build(tag: ICoNode, inPara: ParaComplex, builder: ParaBuilder, svc: WspSvcTextCheck)
  /**
   * Walks the nextMatch chain and returns the transform that handles node, or null.
   */
  fun best(node: ICoNode): ITextInlineTransform?
  var nextMatch: ITextInlineTransform?
}
