package eu.velvevo.kdo.doer

import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial

/**
 * Interface utilisée pour gérer les actions de sérialisation et désérialisation d'une page du site sous forme de ref.
 */
interface IDoerPageCtrl : IDoer {

   /**
    * Copier les infos de la page dans une ref de la forme `classeDoer~classeMatériel~globalId`
    */
   fun pageToRef(page: IDoSitePage<*>, c: DoCtx): String = page.doer.javaClass.name + "~" + page.material.javaClass.name + "~" + page.material.globalId

   /**
    * Créer si besoin une page à partir des infos de la ref
    */
   fun pageFromRef(ref: String, queryString: String?, endPath: String?, c: DoCtx): IDoSitePage<*>? {
      // The ref is expected in the three-part `doer~material~globalId` form produced by pageToRef.
      // With fewer parts, indexing throws.
      val datas = ref.split('~')
      // A null doer returns null. A doer that is not an IDoerPage makes the cast throw.
      val doerPg = c.doer(datas[0]) as IDoerPage<*>? ?: return null
      val m = c.resolveMaterialGlobalId(datas[2]) ?: return null
      // The material must still be of the class recorded in the ref. Otherwise no page is created.
      if (m.javaClass.name != datas[1]) return null
      return c.siteMgr.addPage(m, doerPg as IDoerPage<IMaterial>, this)
   }
}
