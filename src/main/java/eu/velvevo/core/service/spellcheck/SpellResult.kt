/*
 * Spell-check result: a list of entries plus the detected language, the failure reason and the
 * maxBodyReached flag.
 */
package eu.velvevo.core.service.spellcheck

class SpellResult : ArrayList<ISpellEntry>(), ISpellResult {
  override var detectedLang : String? = null
  override var failure: ESpellFailure? = null
  override var maxBodyReached = false
}
