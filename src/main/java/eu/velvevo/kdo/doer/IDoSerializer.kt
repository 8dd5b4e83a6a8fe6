package eu.velvevo.kdo.doer

import java.io.Closeable

/**
 * Interface de base de tout serializer.
 */
interface IDoSerializer: Closeable {

   /**
    * Permet de donner une directive au serializer. Ne fait rien par défaut.
    */
   fun directive(command: Any) { }

   /**
    * Exécute [cb] sur ce serializer et retourne son résultat.
    */
   fun <T> inSerializer(cb: Any.()->T?): T? {
      // The serializer itself is the receiver of cb. A null from cb is returned as is.
      return cb(this)
   }
}
