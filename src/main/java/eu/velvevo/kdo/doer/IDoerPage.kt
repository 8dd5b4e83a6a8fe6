package eu.velvevo.kdo.doer

import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps

/**
 * Doer capable de générer une ou plusieurs pages à partir d'un matériel.
 * Un doer peut changer le doer à utiliser en créant une page avec un autre doer, via [eu.velvevo.kdo.dosite.IDoSiteMgr.addPage]
 */
interface IDoerPage<M : IMaterial> : IDoer {
   /**
    * sitePage carries a material of type M, matching this doer's type parameter. All output is
    * written through out.
    */
   fun doPage(sitePage: IDoSitePage<M>, out: IDoOut, c: DoCtx)

   /**
    * Extension par défaut à appliquer au nom de la page.
    */
   fun pageExtension(m: M, props: DoProps?, c: DoCtx): String = ""

   /**
    * Hint de nom de dossier pour la destUri de la page suite à une demande d'ajout. Défaut : "co".
    */
   fun pageFolderHint(m: M, props: DoProps?, c: DoCtx): String = "co"

   /**
    * Hint de nom pour la destUri de la page suite à une demande d'ajout. Défaut : `null`.
    */
   fun pageNameHint(m: M, props: DoProps?, c: DoCtx): String? = null

   /**
    * This defaults to true for every material and props. Overrides may return false per material.
    */
   fun pageDestUriMutable(m: M, props: DoProps?, c: DoCtx): Boolean = true

   /**
    * Obtient le baseUri à utiliser pour une autre page en se positionnant sur cette page.
    * Par défaut, la destUri de la page.
    */
   fun pageBaseUri(sitePage: IDoSitePage<M>, c: DoCtx): String = sitePage.destUri

   /**
    * Etape pour générer une page. Par défaut 0.
    */
   fun doingStep(m: M, props: DoProps?, c: DoCtx): Int = 0
}
