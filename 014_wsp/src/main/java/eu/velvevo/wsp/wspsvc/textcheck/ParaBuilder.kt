package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.core.service.spellcheck.ISpellPara

/**
 * Construit un objet ISpellPara à partir d'un texte. Le texte est collecté à partir de l'ICoNode
 */
open class ParaBuilder(val ancestors: Array<String>) {

  var nextMatch: ParaBuilder? = null

  var inlineTags: HashMap<String, ITextInlineTransform?>? = null

  var svc: WspSvcTextCheck? = null
    set(pSvc) {
      field = pSvc
      // The service is pushed down the whole chain of builders.
      nextMatch?.also { it.svc = pSvc }
    }

  open fun addPara(from: ICoNode, to: ArrayList<ISpellPara>) {
    // S'assure que tous les ancestors matchent
    var j = ancestors.size - 1
    var vParent = from.parent
    while (j >= 0) {
      if (vParent == null || vParent.name != ancestors[j--]) {
        nextMatch?.addPara(from, to)
        return
      }
      vParent = vParent.parent
    }
    // Tous les ancestors matchent
    if (from.type === ICoNode.ECoNodeType.attribute) {
      to.add(ParaSingle(from))
    } else {
      val vTextChild = from.firstCh
      // A lone text child gives a simple paragraph. Mixed content needs the inline transforms of
      // this builder.
      if (vTextChild?.type === ICoNode.ECoNodeType.text && vTextChild.next == null) {
        to.add(ParaSingle(vTextChild))
      } else {
        to.add(ParaComplex(from, this))
      }
    }
  }

  /**
   * The clone shares this builder's inlineTags map, created here if absent. nextMatch and svc are
   * not copied.
   */
  fun cloneBuilder(): ParaBuilder = ParaBuilder(ancestors).also {
    if (inlineTags == null) inlineTags = HashMap()
    it.inlineTags = inlineTags
  }

}
