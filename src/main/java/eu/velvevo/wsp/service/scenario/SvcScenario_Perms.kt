/*
 * Two permission constants of the scenario service, exposed as static Java fields through
 * @JvmField for Java callers.
 */
package eu.velvevo.wsp.service.scenario

import eu.velvevo.commons.security.IPermission
import eu.velvevo.commons.security.Permission

/**
 * The permissions of the scenario service.
 */
object SvcScenario_Perms {
  @JvmField val DeployScenario: IPermission = Permission("SvcScenario.DeployScenario")
  @JvmField val GetData: IPermission = Permission("SvcScenario.GetData")
}
