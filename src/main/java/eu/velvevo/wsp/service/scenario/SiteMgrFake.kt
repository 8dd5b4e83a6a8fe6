/*
 * Gives ScenarioDoCtx a site manager that never builds pages, so any scenario step that asks it
 * for a page fails instead of opening one.
 */
package eu.velvevo.wsp.service.scenario

import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.doer.IDoerPageCtrl
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.gen.DoSiteMgrBase
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps

/**
 * Adding a page always throws here, and getQsTs always returns null.
 */
internal class SiteMgrFake: DoSiteMgrBase() {
	override fun <M : IMaterial> addPage(contentRoot: M, pageDoer: IDoerPage<M>, pageCtrl: IDoerPageCtrl?, props: DoProps?): IDoSitePage<M> {
		// A plain Exception is thrown, so a handler catching only narrower types lets it through.
		throw Exception("Do not use it!")
	}
	override val qsTs: String?
		get() = null
}
