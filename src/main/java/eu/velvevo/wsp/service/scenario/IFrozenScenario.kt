package eu.velvevo.wsp.service.scenario

import com.velvevo.src.ISrcNode
import eu.velvevo.core.service.scenario.IScenario
import eu.velvevo.kdo.util.DoProps

/**
 * A scenario as committed (or as read at start-up): its properties, the states persisted between
 * two starts and the data served to the UI.
 */
interface IFrozenScenario : IScenario {
  val props: DoProps
  val persistStates: Map<String, Any?>
  val uiDatas: Map<String, ISrcNode>
  fun <P> getProp(c: Class<P>): P?
  /** True for the scenario read at start-up, before any build. */
  fun isStartingServer() = false
  /** True while the start-up build creates the scenario workspaces. */
  val isCreatingServer: Boolean get() = false
}
