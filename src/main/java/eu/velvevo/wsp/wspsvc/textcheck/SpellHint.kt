package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.conode.toXa
import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.core.hint.AnchoredHint

/**
 * A spelling or grammar hint: the label is the checker's message; metas hold the term, the
 * suggested replacements and the checker's type of fault, when known.
 */
abstract class SpellHint(
      anchorNode: ICoNode
    , title: String
    , val term: String?
    , val replacements: List<String>?
    , val spellType: String?)
  : AnchoredHint(anchorNode, title, WspSvcTextCheck.FAMILY_spell) {

  protected fun publishSpellMetas(json: IJsonSerial) {
    json.apply {
      if (term != null) kStr("term", term)
      if (replacements != null) k("repl").arr(replacements)
      if (spellType != null) kStr("spellType", spellType)
    }
  }
}

/**
 * A hint on a part of one text (or attribute) node: from offset, length characters. Metas:
 * <code>{offset, len, term?, repl?, spellType?}</code>.
 */
class SpellLeafHint(
      anchorNode: ICoNode
    , title: String
    , val offset: Int
    , val length: Int
    , term: String? = null
    , replacements: List<String>? = null
    , spellType: String? = null)
  : SpellHint(anchorNode, title, term, replacements, spellType) {

  override fun publishMetas(json: IJsonSerial) {
    json.k("metas").obj {
      kNum("offset", offset)
      kNum("len", length)
      publishSpellMetas(this)
    }
  }
}

/**
 * A hint on a term spread over several text nodes, anchored on the first: each member covers its
 * part of one node. Metas: <code>{term, repl?, spellType?, members:[{start, offset, len}…]}</code>.
 */
class SpellGroupHint(
      startNode: ICoNode
    , title: String
    , term: String
    , replacements: List<String>?
    , spellType: String?)
  : SpellHint(startNode, title, term, replacements, spellType) {

  val members = ArrayList<SpellLeafHint>()

  override fun publishMetas(json: IJsonSerial) {
    json.k("metas").obj {
      publishSpellMetas(this)
      k("members").arr {
        members.forEach { m ->
          obj {
            k("start").arr(m.anchorNode.toXa())
            kNum("offset", m.offset)
            kNum("len", m.length)
          }
        }
      }
    }
  }
}
