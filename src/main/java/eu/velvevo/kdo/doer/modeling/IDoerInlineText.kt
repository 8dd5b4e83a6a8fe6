package eu.velvevo.kdo.doer.modeling

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoSerializer
import eu.velvevo.kdo.doer.IDoer
import eu.velvevo.kdo.material.ITextInline
import eu.velvevo.kdo.material.TextChars
import eu.velvevo.kdo.material.TextEmptyLeaf
import eu.velvevo.kdo.material.TextInlineImg
import eu.velvevo.kdo.material.TextInlineStyle
import eu.velvevo.kdo.material.TextObjectLeaf
import eu.velvevo.kdo.material.TextPhrase
import eu.velvevo.kdo.material.TextTextLeaf
import eu.velvevo.kdo.material.TextUlinkRef
import eu.velvevo.kdo.material.TextUlinkURL

/**
 * doer en charge des compositions in line text.
 */
interface IDoerInlineText<O : IDoSerializer> : IDoer {

  /**
   * Écriture d'une composition in line text.
   */
  fun writeInline(m: ITextInline, o: O, c: DoCtx) {
    // The first matching branch wins, so a value that matches several types is sent to the
    // earliest one. Any other type is skipped without writing anything.
    when (m) {
      is TextChars -> writeChars(m, o, c)
      is TextUlinkRef<*, *, *> -> writeUlinkRef(m, o, c)
      is TextPhrase<*, *> -> writePhrase(m, o, c)
      is TextInlineStyle<*, *> -> writeInlineStyle(m, o, c)
      is TextUlinkURL<*, *> -> writeUlinkURL(m, o, c)
      is TextTextLeaf<*> -> writeTextLeaf(m, o, c)
      is TextInlineImg<*, *> -> writeInlineImg(m, o, c)
      is TextEmptyLeaf<*> -> writeEmptyLeaf(m, o, c)
      is TextObjectLeaf<*, *> -> writeObjectLeaf(m, o, c)
      else -> {}
    }
  }

  /**
   * Écriture chars
   */
  fun writeChars(m: TextChars, o: O, c: DoCtx)

  /**
   * Écriture d'un lien [TextUlinkRef].
   */
  fun writeUlinkRef(m: TextUlinkRef<*, *, *>, o: O, c: DoCtx) {
    TODO("Not yet implemented")
  }
  /**
   * Écriture d'un lien URL [TextUlinkURL].
   */
  fun writeUlinkURL(m: TextUlinkURL<*, *>, o: O, c: DoCtx) {
    TODO("Not yet implemented")
  }

  /**
   * Écriture d'une Phrase (composition In line text)
   */
  fun writePhrase(m: TextPhrase<*, *>, o: O, c: DoCtx) {
    TODO("Not yet implemented")
  }

  /**
   * Écriture d'un style de caractères
   */
  fun writeInlineStyle(m: TextInlineStyle<*, *>, o: O, c: DoCtx) {
    TODO("Not yet implemented")
  }

  /**
   * Contenu textuel "simple" (caractères avec style de saisie ou sans ...)
   */
  fun writeTextLeaf(m: TextTextLeaf<*>, o: O, c: DoCtx) {
    TODO("Not yet implemented")
  }

   /**
   * Écriture image [TextInlineImg].
   */
  fun writeInlineImg(m: TextInlineImg<*, *>, o: O, c: DoCtx) {
    TODO("Not yet implemented")
  }
  /**
   * Contenu Objet riche (objet atomic, d'un seul tenant, sans possibilité de se décomposer)
   */
  fun writeObjectLeaf(m: TextObjectLeaf<*, *>, o: O, c: DoCtx) {
    TODO("Not yet implemented")
  }

  /**
   * Contenu Objet vide
   */
  fun writeEmptyLeaf(m: TextEmptyLeaf<*>, o: O, c: DoCtx) {
    TODO("Not yet implemented")
  }


  /**
   * Ajoute le texte brut d'une composition in line text à [sb].
   * Les images, objets et feuilles vides sont ignorés.
   */
  fun asString(m: ITextInline, sb: Appendable, c: DoCtx) {
    // Smart casts pick the typed overload below rather than re-entering this method. Images,
    // objects, empty leaves and unknown types fall to the else branch and add nothing to the text.
    when (m) {
      is TextChars -> asString(m, sb, c)
      is TextPhrase<*, *> -> asString(m, sb, c)
      is TextInlineStyle<*, *> -> asString(m, sb, c)
      is TextTextLeaf<*> -> asString(m, sb, c)
      is TextUlinkRef<*, *, *> -> asString(m, sb, c)
      is TextUlinkURL<*, *> -> asString(m, sb, c)
      else -> {}
    }
  }
  fun asString(m: TextChars, sb: Appendable, c: DoCtx) {
    // The characters are appended as they are, with no separator, so neighbouring inlines run
    // together in the result.
    sb.append(m.chars)
  }

  fun asString(m: TextPhrase<*, *>, sb: Appendable, c: DoCtx) {
    // Children are appended in iteration order, and an empty phrase adds nothing. Nesting depth
    // follows the depth of the composition.
    for (mi in m) {
      asString(mi, sb, c)
    }
  }

  fun asString(m: TextInlineStyle<*, *>, sb: Appendable, c: DoCtx) {
    for (mi in m) {
      asString(mi, sb, c)
    }
  }

  fun asString(m: TextTextLeaf<*>, sb: Appendable, c: DoCtx) {
    for (mi in m) {
      asString(mi, sb, c)
    }
  }

  fun asString(m: TextUlinkRef<*, *, *>, sb: Appendable, c: DoCtx) {
    // Only the link's content is appended, not its target.
    for (mi in m) {
      asString(mi, sb, c)
    }
  }

  fun asString(m: TextUlinkURL<*, *>, sb: Appendable, c: DoCtx) {
    for (mi in m) {
      asString(mi, sb, c)
    }
  }
}
