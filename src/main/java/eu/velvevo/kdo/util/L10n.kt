package eu.velvevo.kdo.util

import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * The text of this key in the resource bundle "l10n" of the default locale; the key itself when
 * no bundle or no entry translates it.
 */
fun String.l10n(): String = try {
  ResourceBundle.getBundle("l10n").getString(this)
} catch (e: MissingResourceException) {
  this
}
