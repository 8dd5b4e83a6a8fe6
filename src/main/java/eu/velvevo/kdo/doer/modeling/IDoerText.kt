/*
 * Writes rich text by walking a multi-paragraph text and sending each block to a writer chosen by
 * the block's runtime type. writeText iterates the blocks of T, writeBlock dispatches on the
 * block's class, and writeChildren handles a MaterialSet that mixes inline and block children,
 * sending inlines to writeInline. Every writer gets the same serializer o and context c. Table
 * layouts are kept in the tables map and reused for the same table key rather than rebuilt.
 */
package eu.velvevo.kdo.doer.modeling

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.web.TableLayout
import eu.velvevo.kdo.doer.IDoSerializer
import eu.velvevo.kdo.material.ITextBlock
import eu.velvevo.kdo.material.ITextInline
import eu.velvevo.kdo.material.MaterialSet
import eu.velvevo.kdo.material.TextArea
import eu.velvevo.kdo.material.TextDiv
import eu.velvevo.kdo.material.TextEmptyBlock
import eu.velvevo.kdo.material.TextExtBlock
import eu.velvevo.kdo.material.TextGrid
import eu.velvevo.kdo.material.TextItemizedList
import eu.velvevo.kdo.material.TextMultiPara
import eu.velvevo.kdo.material.TextOrderedList
import eu.velvevo.kdo.material.TextPara
import eu.velvevo.kdo.material.TextSimpleList
import eu.velvevo.kdo.material.TextTable

/** Ecrit du [TextMultiPara], [ITextBlock] ou des [ITextInline] multiples.
 */
interface IDoerText<T:TextMultiPara<ITextBlock>, O:IDoSerializer>: IDoerInlineText<O> {
  /** Layouts already built, kept by the implementing doer. */
  val tables: MutableMap<TextTable<*>, TableLayout>

  /** Retourne le layout associé à une table, créé si nécessaire.
   */
  fun tableLayout(table: TextTable<*>) = tables.getOrPut(table) { TableLayout(table) }

  /**
   * A null text writes nothing; otherwise the blocks are written in iteration order.
   */
  fun writeText(m: T?, o: O, c: DoCtx) {
    if (m != null) for (block in m) writeBlock(block, o, c)
  }

  /**
   * Appends each inline of the paragraph to sb through the inline asString overload and returns
   * that same sb, so calls can be chained; an empty paragraph leaves sb unchanged.
   */
  fun <A : Appendable> asString(m: TextPara<*, *>, sb: A, c: DoCtx): A {
    for(inl in m) {
      asString(inl, sb, c)
    }
    return sb
  }

  /**
   * Aiguille un bloc vers la méthode d'écriture de son type.
   */
  fun writeBlock(m: ITextBlock, o: O, c: DoCtx) {
    // The type tests run in this order and the first match wins, so a block of several of these
    // types goes to the earliest branch; a block of any other type is skipped.
    when(m) {
      is TextPara<*, *> -> writePara(m,o,c)
      is TextSimpleList<*,*> -> writeSimpleList(m,o,c)
      is TextItemizedList<*,*> -> writeItemizedList(m,o,c)
      is TextOrderedList<*,*> -> writeOrderedList(m,o,c)
      is TextTable<*> -> writeTable(m,o,c)
      is TextDiv<*, *> -> writeDiv(m,o,c)
      is TextGrid<*> -> writeGrid(m,o,c)
      is TextEmptyBlock<*> -> writeEmptyBlock(m,o,c)
      is TextExtBlock<*,*> -> writeExtBlock(m,o,c)
      else-> {}
    }
  }

  /**
   * Ecrit chaque enfant, en [ITextInline] ou en [ITextBlock] selon son type.
   */
  fun writeChildren(m:MaterialSet<*>, o: O, c: DoCtx) {
    for(item in m) {
      // An item that is neither ITextInline nor ITextBlock is ignored; one that is both is written
      // as inline, since that branch is tested first.
      when(item) {
        is ITextInline -> writeInline(item,o,c)
        is ITextBlock -> writeBlock(item,o,c)
      }
    }
  }

  // -------------------------------------------------------------------------
  // -------------------------------------------------------------------------
  // Les blocs de textes

  fun writePara(m: TextPara<*,*>, o: O, c: DoCtx) { TODO("Not yet implemented") }

  /**
   * Reached from writeBlock when the block is a TextSimpleList.
   */
  fun writeSimpleList(m: TextSimpleList<*,*>, o: O, c: DoCtx) { TODO("Not yet implemented") }

  fun writeItemizedList(m: TextItemizedList<*,*>, o: O, c: DoCtx) { TODO("Not yet implemented") }

  fun writeOrderedList(m: TextOrderedList<*,*>, o: O, c: DoCtx){ TODO("Not yet implemented") }

  /**
   * An implementation can get this table's stored layout through tableLayout(m).
   */
  fun writeTable(m: TextTable<*>, o: O, c: DoCtx) { TODO("Not yet implemented") }

  fun writeGrid(m: TextGrid<*>, o: O, c: DoCtx) { TODO("Not yet implemented") }

  fun writeArea(m: TextArea<*>, o: O, c: DoCtx){ TODO("Not yet implemented") }

  fun writeEmptyBlock(m: TextEmptyBlock<*>,  o: O, c: DoCtx){ TODO("Not yet implemented") }

  fun writeExtBlock(m: TextExtBlock<*,*>, o: O, c: DoCtx){ TODO("Not yet implemented") }

  fun writeDiv(m: TextDiv<*,*>,  o: O, c: DoCtx){ TODO("Not yet implemented") }

}
