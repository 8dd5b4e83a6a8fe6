package eu.velvevo.kdo.doer

import eu.velvevo.kdo.material.IMaterial

/**
 * Un [IDoer] de démarrage, appelé sur le matériel racine.
 */
interface IDoerStart : IDoer {
   /**
    * Initialise le contexte. Ne fait rien par défaut.
    */
   fun initCtx(root: IMaterial, c: DoCtx) { }
   /**
    * Démarre le traitement à partir du matériel racine [root].
    */
   fun start(root: IMaterial, c: DoCtx)
}
