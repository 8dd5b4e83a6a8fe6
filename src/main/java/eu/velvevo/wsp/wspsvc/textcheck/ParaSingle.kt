package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.core.service.spellcheck.ISpellEntry

/**
 * A paragraph that is the text of one node: a lone text child, or an attribute.
 */
class ParaSingle(override val paraNode: ICoNode) : ITextCheckPara {

  override val paraText: CharSequence = paraNode.text

  override fun createHint(entry: ISpellEntry, ignore: (ICoNode) -> Boolean): SpellHint? {
    val term = paraText.subSequence(entry.offset, entry.offset + entry.length).toString()
    return SpellLeafHint(paraNode, entry.title, entry.offset, entry.length, term, entry.replacements, entry.spellType).also {
      it.ignore = ignore(paraNode.parent ?: paraNode)
    }
  }
}
