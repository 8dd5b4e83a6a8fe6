/*
 * Declares two permission constants of the spell-check service as Java static fields.
 */
package eu.velvevo.core.service.spellcheck

import eu.velvevo.commons.security.Permission

object SvcSpellLT_Perms {
  @JvmField val Configure = Permission("SvcSpellLT.Configure")
  @JvmField val FetchConfig = Permission("SvcSpellLT.FetchConfig")
}
