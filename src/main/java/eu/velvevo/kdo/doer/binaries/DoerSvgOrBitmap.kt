package eu.velvevo.kdo.doer.binaries

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoOut
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IBinary

/**
 * Ce Doer délègue une image soit à un doer d'image vectorielle, soit à un doer d'image bitmap, selon le format de l'image.
 * */
open class DoerSvgOrBitmap<M : IBinary, S : IBinary, I : IBinary>(val svgDoer: DoerBinary<S>, val imgDoer: DoerBinary<I>) : DoerBinary<M>() {
   /**
    * Si c'est un svg il est traité par la doer dédiée.
    * Sinon il est traité par la doer d'image bitmap.
    * */
   override fun doPage(sitePage: IDoSitePage<M>, out: IDoOut, c: DoCtx) {
      if (isSvg(sitePage)) {
         // These are unchecked casts, so the page's material must actually suit the delegate's
         // type.
         svgDoer.doPage(sitePage as IDoSitePage<S>, out, c)
      } else {
         imgDoer.doPage(sitePage as IDoSitePage<I>, out, c)
      }
   }

   /**
    * Only the destination URI suffix decides, and the check is case-sensitive, so ".SVG" goes to
    * the bitmap doer.
    */
   protected fun isSvg(sitePage: IDoSitePage<M>): Boolean = sitePage.destUri.endsWith(".svg")

}
