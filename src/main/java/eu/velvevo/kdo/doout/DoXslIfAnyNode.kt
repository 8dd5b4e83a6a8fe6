package eu.velvevo.kdo.doout

/**
 * Les <xsl:attribute> et <xsl:text> strings sont interdits après un element ou du noeud texte
 *
 * Donc tant que rien ne sort dans le sub, on temporise l'application de la commande
 */
open class DoXslIfAnyNode(open val sub: DoXslCond): IDoXsl by sub {

   override fun startElt(name: String) {
      // Real output flushes the buffered commands first, so they stay ahead of it.
      sub.ok()
      sub.out.startElt(name)
   }

   override fun txt(t: CharSequence) {
      // Empty text writes nothing, so it does not trigger ok().
      if(t.isEmpty()) return
      sub.ok()
      sub.out.txt(t)
   }

   override fun <T : Any?> inSerializer(cb: (Any) -> T?): T? = cb(this) ?: sub.inSerializer(cb)

}
