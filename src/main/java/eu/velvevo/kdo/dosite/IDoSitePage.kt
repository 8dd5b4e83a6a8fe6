package eu.velvevo.kdo.dosite

import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.doer.IDoerPageCtrl
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps

/**
 * Ties one material to the doer that renders it and to its single destination.
 */
interface IDoSitePage<M:IMaterial> {

  /** site à laquelle appartient la page*/
  val siteMgr   : IDoSiteMgr
  /** matériau source de la page */
  val material  : M
  /** moteur pour dessiner la page */
  val doer      : IDoerPage<M>
  /** moteur pour  le [doer] */
  val ctrl      : IDoerPageCtrl?
  /** propriétés*/
  var props     : DoProps?
  /** adresse de production de la page, unique au sein de la source */
  val destUri   : String

  /** uri de base de la page, calculée par le [doer] */
  fun baseUri() : String = doer.pageBaseUri(this, siteMgr.doCtx)

}
