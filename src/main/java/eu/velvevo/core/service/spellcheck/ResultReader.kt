package eu.velvevo.core.service.spellcheck

import eu.velvevo.commons.syntax.json.JsonStandardHandler

/**
 * Reads the JSON answer of the spell-check server into a SpellResult. Each match's offset is in the
 * text sent, whose paragraph i starts at offsets[i].
 */
class ResultReader(val result: SpellResult, val offsets: IntArray, val paras: List<ISpellPara>) : JsonStandardHandler() {

  class Entry(
    override val para: ISpellPara, override val offset: Int, override val length: Int, override val title: String,
    override val replacements: List<String>, override val spellType: String?
  ) : ISpellEntry

  override fun xValueBuilt(pValue: Any?) {
    val answer = pValue as? Map<*, *> ?: return
    ((answer["language"] as? Map<*, *>)?.get("detectedLanguage") as? Map<*, *>)?.also { result.detectedLang = it["code"] as? String }
    (answer["matches"] as? List<*>)?.forEach { m ->
      m as Map<*, *>
      val offset = (m["offset"] as Number).toInt()
      // Paragraphs outside this request have the offset -1.
      val i = offsets.indices.lastOrNull { offsets[it] in 0..offset } ?: return@forEach
      val replacements = (m["replacements"] as? List<*>)?.mapNotNull { (it as? Map<*, *>)?.get("value") as? String } ?: emptyList()
      val spellType = (m["rule"] as? Map<*, *>)?.get("issueType") as? String
      result.add(Entry(paras[i], offset - offsets[i], (m["length"] as Number).toInt(), m["message"] as? String ?: "", replacements, spellType))
    }
  }
}
