/*
 * Defines a page class whose behavior comes entirely from DoSitePageBase.
 */
package eu.velvevo.kdo.gen

import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.doer.IDoerPageCtrl
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps

/**
 * Adds no members; the five arguments, nullable ctrl and props included, pass straight to the
 * base.
 */
class DoSiteDynPage(siteMgr: DoSiteMgrBase,
                    material: IMaterial,
                    doer: IDoerPage<IMaterial>,
                    ctrl: IDoerPageCtrl?,
                    props: DoProps?):
        DoSitePageBase(siteMgr, material, doer, ctrl, props)
