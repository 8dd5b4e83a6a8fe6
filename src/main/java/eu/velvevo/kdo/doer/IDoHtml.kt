package eu.velvevo.kdo.doer

import eu.velvevo.commons.pools.PoolBuffers

/**
 * Interface destinée à générer du contenu HTML.
 *
 */
interface IDoHtml : IDoSerializer {

   fun att(name: String, value: CharSequence?)

   fun att(name: String)

   fun txt(t: CharSequence)

   fun txt(cb: (Appendable)->Unit) {
      // txt must not keep a reference to b, because the builder goes back to the shared pool right
      // after this call.
      val b = PoolBuffers.popStringBuilder()
      cb(b)
      txt(b)
      PoolBuffers.freeStringBuilder(b)
   }

   fun comment(t: CharSequence)

   fun startElt(name: String)

   fun endElt()

   /**
    * Ajuste le niveau de rendu des Hx suivants (ainsi que des rubriques de niveaux inférieures).
    */
   var hLevel: Int
   /**
    * - si polyglot==false, les balises auto-fermantes sont sous cette forme `<tag/>`
    * - si polyglot==true, les balises auto-fermantes sont sous cette forme `<tag />`
    */
   val isPolyglot: Boolean
}
