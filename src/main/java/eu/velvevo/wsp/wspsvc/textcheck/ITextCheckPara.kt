package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.core.service.spellcheck.ISpellEntry
import eu.velvevo.core.service.spellcheck.ISpellPara

/**
 * A paragraph of an item sent to the spellchecker, built from the node paraNode.
 */
interface ITextCheckPara : ISpellPara {
  val paraNode: ICoNode

  /**
   * The hint of an entry found in this paragraph, anchored on the text nodes it covers, or null;
   * ignore tells, for the element holding the text, whether the hint is ignored there.
   */
  fun createHint(entry: ISpellEntry, ignore: (ICoNode) -> Boolean): SpellHint?
}
