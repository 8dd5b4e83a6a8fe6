/*
 * Publishes a plain user message as a JSON object holding its level name and text.
 */
package eu.velvevo.wsp.service.scenario

open class ScenarioUserMsg(private val level: EScenarioUserMsgLevel, val msg: String): IScenarioUserMsg {
	override fun getLevel() = level

	override fun publish(json: HtmlJsonSerial) {
		json.obj {
			k("level").str(this@ScenarioUserMsg.getLevel().name)
			k("msg").str(msg)
		}
	}
}
