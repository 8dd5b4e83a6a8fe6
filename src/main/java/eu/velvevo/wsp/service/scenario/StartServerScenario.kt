/*
 * Frozen scenario for a server start: it keeps the given persisted states, answers null to every
 * getProp lookup and exposes no UI data.
 */
package eu.velvevo.wsp.service.scenario

import com.velvevo.src.ISrcNode

import eu.velvevo.kdo.util.DoProps

class StartServerScenario(override val persistStates: Map<String, Any?>): IFrozenScenario {

	override val props = DoProps()

	override fun <P : Any?> getProp(c: Class<P>): P? = null

	override fun isStartingServer() = true

	override val uiDatas: Map<String, ISrcNode> = emptyMap()

	override var isCreatingServer = false
}
