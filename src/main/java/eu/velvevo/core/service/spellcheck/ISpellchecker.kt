package eu.velvevo.core.service.spellcheck

/**
 * A spelling and grammar checker, declared in the universe under SVCCODE_spellchecker.
 */
interface ISpellchecker {
  fun isAvailable(lang: String): Boolean

  fun spellcheck(paras: List<ISpellPara>, lang: String): ISpellResult

  companion object {
    const val SVCCODE_spellchecker = "spellchecker"
  }
}

/** A paragraph to check. */
interface ISpellPara {
  val paraText: CharSequence
}

/** A fault found in a paragraph: offset and length are in the paragraph's text. */
interface ISpellEntry {
  val para: ISpellPara
  val offset: Int
  val length: Int
  val title: String
  val replacements: List<String>
  val spellType: String?
}

/** The faults found, or the reason of a failure. */
interface ISpellResult : List<ISpellEntry> {
  var detectedLang: String?
  var failure: ESpellFailure?
  var maxBodyReached: Boolean
}
