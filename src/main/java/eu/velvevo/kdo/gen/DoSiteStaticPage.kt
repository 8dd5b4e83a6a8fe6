package eu.velvevo.kdo.gen

import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.doer.IDoerPageCtrl
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps

/**
 * Une page gérée par le site.
 */
open class DoSiteStaticPage(
        siteMgr: DoSiteMgrBase, material: IMaterial, doer: IDoerPage<IMaterial>, ctrl: IDoerPageCtrl?, props:DoProps?
): DoSitePageBase(siteMgr, material, doer, ctrl, props) {

    // Utilisé par DoSiteStaticMgr pour construire les pages par étape.
    var step:Int=0

}
