/*
 * Declares the hints build permission, exposed to Java as a static field through JvmField.
 */
package eu.velvevo.wsp.service.hints

import eu.velvevo.commons.security.Permission

object SvcHints_Perms {
  @JvmField val BuildHints = Permission("SvcHints.BuildHints")
}
