package eu.velvevo.core.hint

/**
 * A hint about a whole content, anchored nowhere (a failure of the check, a check left incomplete).
 */
class GlobalHint(label: String, familyKey: String) : Hint(label, familyKey) {
  override val msgType: String
    get() = "hintGlobal"
}
