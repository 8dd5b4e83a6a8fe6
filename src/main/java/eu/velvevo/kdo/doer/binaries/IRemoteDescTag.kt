package eu.velvevo.kdo.doer.binaries

/*
TAGS

On distingue 2 types de tags :
- ceux qui servent a identifier comme par ex. la famille de format : web, pdf, scorm...
- ceux qui permette de specifier un choix, comme par exemple la qualité ou la taille de poster

 On peut toujours rajouter des tags voire meme de peres de tags perso mais ca implique de les traiter coté serveur ou voir même de pouvoir en
 tenir compte de la part de l'infra, ce qui pourrait parfois aller au delas du raisonnable selon la no layers sur laquelle tourne l'infra de
 distribution des ressources
 */
interface IRemoteDescTag {
  /**
   * has() looks up family as the key in tags, then looks for name in that list. Both strings must
   * match exactly.
   */
  val name: String
  val family: String
}
