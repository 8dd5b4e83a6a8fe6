package eu.velvevo.kdo.dosite

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.doer.IDoerPageCtrl
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps

/**
 * Holds the generation context and turns pages and static resources into URLs.
 */
interface IDoSiteMgr {

  /** context de génération */
  val doCtx : DoCtx


  /**
   * Construction des pages du siteMgr (de façon un peu anarchique : selon l'implémentation)
   */
  fun makePages() {}


  /**
   * Ajoute une page au siteMgr dérivée de [contentRoot], dont la production est assurée par [pageDoer].
   */
  fun <M:IMaterial> addPage( contentRoot : M, pageDoer : IDoerPage<M>, pageCtrl:IDoerPageCtrl?=null, props: DoProps?=null) : IDoSitePage<M>


  /**
   * Renvoie l'url d'accession à [page].
   */
  fun urlToPage( page : IDoSitePage<*>?, anchor : String?=null, qs : String?=null, subPath : String?=null, noQsTs : Boolean = false) : String


  /**
   * Renvoie l'url d'accession à la resource statique [resUri]
   */
  fun urlToStaticRes( resUri : String) : String


  /**
   * Page courante en cours de production.
   * Utilisable lors d'un doer.doPage(myPage,...)
   */
  val doingPage : IDoSitePage<*>?


  /**
   * Version à appliquer aux url statiques
   */
  val qsTs : String?


}
