package eu.velvevo.core.hint

import eu.velvevo.commons.conode.ICoNode

/** A hint attached to a node of a content. */
interface IAnchoredHint : IHint {
  val anchorNode: ICoNode
}
