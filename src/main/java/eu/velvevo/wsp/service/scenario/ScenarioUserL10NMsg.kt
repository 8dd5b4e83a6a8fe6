/*
 * Publishes a localized user message as a JSON object holding its level name, translation key and
 * substitution values.
 */
package eu.velvevo.wsp.service.scenario

open class ScenarioUserL10NMsg(private val level: EScenarioUserMsgLevel, val key: String, vararg val vars: Any): IScenarioUserMsg {
	override fun getLevel() = level

	override fun publish(json: HtmlJsonSerial) {
		json.obj {
			k("level").str(this@ScenarioUserL10NMsg.getLevel().name)
			k("key").str(key)
			k("vars").arr(vars)
		}
	}
}
