/*
 * Flattens a paragraph element into one string for spell checking and maps spell entries back to
 * nodes. The list holds each text node read, and offsets holds, at the same index, where that
 * node's text starts in paraText. Construction walks the children at once. Inline elements go to
 * the builder's transforms, which may append text and recurse through buildChildren.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.core.service.spellcheck.ISpellEntry
import kotlin.math.min

/**
 * Paragraphe composé de plusieurs nœuds feuilles.
 */
class ParaComplex(override val paraNode: ICoNode, builder: ParaBuilder, svc: WspSvcTextCheck) : ArrayList<ICoNode>(), ITextCheckPara {

  var offsets = ArrayList<Int>()

  override val paraText = StringBuilder()

  init {
    buildChildren(paraNode, builder, svc)
  }

  fun buildChildren(tag: ICoNode, builder: ParaBuilder, svc: WspSvcTextCheck) {
    var ch = tag.firstCh
    while (ch != null) {
      buildInline(ch, builder, svc)
      ch = ch.next
    }
  }

  fun buildInline(ch: ICoNode, builder: ParaBuilder, svc: WspSvcTextCheck) {
    if (ch.type == ICoNode.ECoNodeType.text) {
      this.add(ch)
      this.offsets.add(paraText.length)
      paraText.append(ch.text)
    } else if (ch.type == ICoNode.ECoNodeType.element) {
      // An element with no transform for its name adds nothing, and neither do its children. Text
      // appended by a transform gets no list entry, so it counts as part of the preceding text
      // node.
      builder.inlineTags?.get(ch.name)?.best(ch)?.build(ch, this, builder, svc)
    }
  }

  /**
   * A search miss resolves to the last node starting before the position. With offsets [0, 5, 12],
   * offset 7 gives insertion point 2, so -(-3)-2 = 1. An entry at 3 of length 5 ends at 7, so
   * iStart 0 and iEnd 1 give a group with a leaf from 3 in node 0 and a leaf of length 3 in node
   * 1.
   */
  override fun createHint(entry: ISpellEntry, ignore: (ICoNode) -> Boolean): SpellHint? {
    var iStart = offsets.binarySearch(entry.offset)
    if (iStart < 0) iStart = -iStart - 2
    var iEnd = if (entry.length > 0) offsets.binarySearch(entry.offset + entry.length - 1) else iStart
    if (iEnd < 0) iEnd = -iEnd - 2
    val term = entry.para.paraText.subSequence(entry.offset, entry.offset + entry.length).toString()
    val startNode = this[iStart]
    if (iStart == iEnd) return newLeaf(startNode, entry.offset - offsets[iStart], term, entry, ignore(startNode.parent!!))
    else {
      val group = SpellGroupHint(startNode, entry.title, term, entry.replacements, entry.spellType)
      group.ignore = ignore(startNode.parent!!)
      newLeaf(startNode, entry.offset - offsets[iStart], entry)?.also { group.members.add(it) }
      for (ii in iStart + 1 until iEnd) {
        val node = this[ii]
        group.members.add(SpellLeafHint(node, entry.title, 0, node.text.length))
      }
      newLeaf(this[iEnd], 0, entry, entry.offset + entry.length - offsets[iEnd])?.also { group.members.add(it) }
      return if (group.members.isNotEmpty()) group else null
    }
  }

  /**
   * A leaf is clipped to its node's text. No leaf is made when the offset falls in text that a
   * transform appended past the node's end.
   */
  fun newLeaf(node: ICoNode, offset: Int, term: String, entry: ISpellEntry, ignore: Boolean): SpellLeafHint? =
      if (node.text.length <= offset) null else SpellLeafHint(node, entry.title, offset, min(entry.length, node.text.length - offset), term, entry.replacements, entry.spellType).also { it.ignore = ignore }

  fun newLeaf(node: ICoNode, offset: Int, entry: ISpellEntry, length: Int = entry.length): SpellLeafHint? =
      if (node.text.length <= offset) null else SpellLeafHint(node, entry.title, offset, min(length, node.text.length - offset))

}
