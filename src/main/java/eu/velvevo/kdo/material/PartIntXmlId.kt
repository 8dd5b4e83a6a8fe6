package eu.velvevo.kdo.material

import org.w3c.dom.Element

/**
 * Implémentation abstraite des [IPart] internes et pourvues d'un xmlId.
 */
abstract class PartIntXmlId<M : IMeta, C : IContent, P : IComposition>(tag: String, parent: P, elt: Element?)
  : PartInt<M, C, P>(tag, parent, elt), IMaterialXmlId {

  /**
   * Le xmlId de cette partie s'il est présent dans l'élément SRC
   */
  override val xmlId: String? = elt?.getAttribute("xml:id")?.ifEmpty { null }

  /**
   * L'identifiant local de cette partie est la valeur préférentielle de sa propriété 'xmlId' si elle existe.
   */
  override val localId: String
    get() {
      // A non-null xmlId takes precedence over the inherited local id.
      val xmlId = this.xmlId
      if (xmlId != null)
        return xmlId
      // Used only when xmlId is null: there is no element, or it has no xml:id.
      return super.localId
    }
}
