/*
 * Publishes a user message whose content a callback writes into the msg array, after the level
 * name.
 */
package eu.velvevo.wsp.service.scenario

open class ScenarioUserRichMsg(private val level: EScenarioUserMsgLevel, val htmlJsonMsg: (HtmlJsonSerial)->Unit): IScenarioUserMsg {
	override fun getLevel() = level
	override fun publish(htmlJson: HtmlJsonSerial) {
		htmlJson.obj {
			k("level").str(this@ScenarioUserRichMsg.getLevel().name)
			k("msg").arr {
				htmlJsonMsg(htmlJson)
			}
		}
	}
}
