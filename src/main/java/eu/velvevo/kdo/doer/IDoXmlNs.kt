package eu.velvevo.kdo.doer

import eu.velvevo.commons.pools.PoolBuffers

/**
 * Interface destinée à des gen de code XML qui utilisent des namespaces via des préfixes pour les éléments ou attributs.
 * Le principe consiste à déclarer des préfixes d'espaces de nom. En définissant ces préfixes, l'interface repère en interne
 * du code, quels espaces de nom s'appliquent à chaque noeud xml pour le tracer correctement.
 * Le préfixe xml est prédéclaré et ne doit pas être sérialisé
 */
interface IDoXmlNs : IDoSerializer {
   /**
    * Permet de déclarer un prefix et l'espace de nommage associé. Cette déclaration est valable tant que l'élément englobant dans lequel elle a été
    * déclarée reste ouvert.
    * Pour éviter tout oubli lors de fermetures d'élement ou d'annulation d'une génération, l'implémentation doit gérer toute seule l'empilage / la redéclaration
    * des préfixes.
    * @param prefix la définition du préfixe. Ex "a"
    * @param ns     l'espace de nommage associé. Ex "http://ns.example/a/1.0"
    */
   fun ns(prefix: String, ns: String)
   /**
    * Ajoute un attribut.
    *
    * @param name le nom qualifié ou non de l'attribut. Ex: "a:toto"
    * @param value sa valeur
    */
   fun att(name: String, value: CharSequence?)
   fun txt(t: CharSequence)
   /**
    * cb writes the text in pieces to an Appendable, and txt then receives the whole text in one
    * call.
    */
   fun txt(cb: (Appendable)->Unit) {
      // The builder comes from the shared pool and is freed right after txt, so txt must not keep
      // a reference to it.
      val b = PoolBuffers.popStringBuilder()
      cb(b)
      txt(b)
      PoolBuffers.freeStringBuilder(b)
   }
   fun comment(t: CharSequence)
   /**
    * Permet d'insérer un nouvel élément dans le document XML voulu.
    * L'appelant peut spécifier un préfixe en début de nom entre parenthèses
    * ex "(a:)monElement". Ou "(:)monElementname"
    *
    * @param name le nom  de l'élément qualifié ou non
    */
   fun startElt(name: String)

   /**
    * Indique la fin de l'élément courant.
    */
   fun endElt()
}
