/*
 * Renders a text model as HTML through an IDoHtml writer. Each write method opens one element,
 * writes its children, then closes it. Block containers (list items, cells, areas, divs) hand
 * children back to writeBlock, and paragraphs, simple list members and captions pass theirs to
 * writeInline. Table cells become <th> when isCellTH says so or when their row or column role is
 * in the configured head roles.
 */
package eu.velvevo.kdo.doer.web

import eu.velvevo.kdo.util.cast
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.kdo.doer.a_style
import eu.velvevo.kdo.doer.modeling.IDoerInlineText
import eu.velvevo.kdo.doer.modeling.IDoerText
import eu.velvevo.kdo.material.ITextBlock
import eu.velvevo.kdo.material.TextArea
import eu.velvevo.kdo.material.TextCaption
import eu.velvevo.kdo.material.TextCell
import eu.velvevo.kdo.material.TextCol
import eu.velvevo.kdo.material.TextDiv
import eu.velvevo.kdo.material.TextEmptyBlock
import eu.velvevo.kdo.material.TextExtBlock
import eu.velvevo.kdo.material.TextGrid
import eu.velvevo.kdo.material.TextItemizedList
import eu.velvevo.kdo.material.TextMultiPara
import eu.velvevo.kdo.material.TextOrderedList
import eu.velvevo.kdo.material.TextPara
import eu.velvevo.kdo.material.TextRow
import eu.velvevo.kdo.material.TextSimpleList
import eu.velvevo.kdo.material.TextTable

/**
 * With both role sets empty, as by default, cells are headers only when isCellTH returns true.
 */
open class DoerText<T : TextMultiPara<ITextBlock>>(
  val colHeadRoles: Set<String> = emptySet(),
  val rowHeadRoles: Set<String> = emptySet()
) : DoerInlineTextBase(), IDoerText<T, IDoHtml> {

  /**
   * Holds a TableLayout for each table.
   */
  override val tables = HashMap<TextTable<*>, TableLayout>()

  override fun writePara(m: TextPara<*, *>, o: IDoHtml, c: DoCtx) {
    o.startElt("p"); o.att("class", null); o.att("id", null)
    for (item in m) writeInline(item, o, c)
    o.endElt()
  }

  /**
   * Members here hold inline items directly, while itemized and ordered list items hold full
   * blocks.
   */
  override fun writeSimpleList(m: TextSimpleList<*, *>, o: IDoHtml, c: DoCtx) {
    o.startElt("ul"); o.att("class", classRole(m.role)); o.att("id", null)
    for (member in m) {
      o.startElt("li")
      for (item in member) writeInline(item, o, c)
      o.endElt()
    }
    o.endElt()
  }

  override fun writeItemizedList(m: TextItemizedList<*, *>, o: IDoHtml, c: DoCtx) {
    o.startElt("ul"); o.att("class", classRole(m.role)); o.att("id", null)
    for (li in m) {
      o.startElt("li")
      for (b in li) writeBlock(b, o, c)
      o.endElt()
    }
    o.endElt()
  }

  override fun writeOrderedList(m: TextOrderedList<*, *>, o: IDoHtml, c: DoCtx) {
    o.startElt("ol"); o.att("class", classRole(m.role)); o.att("id", null)
    for (li in m) {
      o.startElt("li")
      for (b in li) writeBlock(b, o, c)
      o.endElt()
    }
    o.endElt()
  }

  /**
   * Caption, then colgroup, then tbody, the child order HTML expects inside a table.
   */
  override fun writeTable(m: TextTable<*>, o: IDoHtml, c: DoCtx) {
    o.startElt("table"); o.att("class", classRole(m.role)); o.att("id", null)
    m.caption?.also { writeCaption(it, o, c) }
    o.startElt("colgroup")
    for (col in m.cols) writeCol(col, o, c)
    o.endElt() // colgroup
    o.startElt("tbody")
    for (row in m.rows) writeRow(row, o, c)
    o.endElt() // tbody
    o.endElt()
  }

  protected open fun writeCaption(m: TextCaption<*>, o: IDoHtml, c: DoCtx) {
    o.startElt("caption")
    for (item in m) writeInline(item, o, c)
    o.endElt()
  }

  protected open fun writeCol(m: TextCol<*>, o: IDoHtml, c: DoCtx) {
    o.startElt("col"); o.att("class", classRole(m.role)); o.att("id", null)
    // The column width is read in ch units, so a width of 12 gives "width:12ch".
    o.a_style("width:${m.width}ch")
    o.endElt()
  }

  protected open fun writeRow(m: TextRow<*, *>, o: IDoHtml, c: DoCtx) {
    o.startElt("tr"); o.att("class", classRole(m.role)); o.att("id", null)
    for (cell in m) writeCell(cell, o, c)
    o.endElt()
  }

  protected open fun writeCell(m: TextCell<*, *>, o: IDoHtml, c: DoCtx) {
    // A span of 1 or less adds no rowspan or colspan attribute.
    val rowSpan = m.rowSpan
    val colSpan = m.colSpan
    var isCellTh = isCellTH(m, c)
    // Si on a un rowHead et/ou colHead pour rendre la cellule en <th>
    var scope: String? = null
    // The head-role lookup needs the table layout, so it is skipped when no head roles are set.
    if (colHeadRoles.isNotEmpty() || rowHeadRoles.isNotEmpty()) {
      // Only a cell whose grandparent is a TextTable is checked; otherwise the result of isCellTH
      // stands and no scope is written.
      m.parent.parent?.cast<TextTable<*>>()?.also { table ->
        val colHead = colHeadRoles.contains(table.cols.getOrNull(tableLayout(table).getColumnIdx(m))?.role)
        val rowHead = rowHeadRoles.contains(m.parent.cast<TextRow<*, *>>()?.role)
        if(rowHead||colHead){
          isCellTh = true
          // A cell in a head row gets scope "col"; a cell only in a head column gets "row".
          scope = if(rowHead) "col" else "row"
        }
      }
    }
    o.startElt(if(isCellTh) "th" else "td")
    o.att("class", classRole(m.role)); o.att("id", null); o.att("scope", scope)
    if (rowSpan > 1) o.att("rowspan", rowSpan.toString())
    if (colSpan > 1) o.att("colspan", colSpan.toString())
    for (item in m) writeBlock(item, o, c)
    o.endElt()
  }

  /**
   * Subclasses override this to force header cells by other rules; the head-role check can still
   * turn a cell into a header afterwards.
   */
  protected open fun isCellTH(m: TextCell<*, *>, c: DoCtx): Boolean {
    return false
  }

  override fun writeGrid(m: TextGrid<*>, o: IDoHtml, c: DoCtx) {
    o.startElt("div"); o.att("class", "tgr ${classRole(m.role)}"); o.att("id", null)
    // Only TextArea children are written; any other child of the grid is skipped.
    m.ofChildren {if (it is TextArea<*>) writeArea(it, o, c)}
    o.endElt()
  }

  override fun writeArea(m: TextArea<*>, o: IDoHtml, c: DoCtx) {
    o.startElt("div"); o.att("class", "tar ${classRole(m.role)}"); o.att("id", null)
    for (item in m) writeBlock(item, o, c)
    o.endElt()
  }

  override fun writeEmptyBlock(m: TextEmptyBlock<*>, o: IDoHtml, c: DoCtx) {}

  override fun writeExtBlock(m: TextExtBlock<*, *>, o: IDoHtml, c: DoCtx) {
    // Rien à écrire par défaut
  }

  override fun writeDiv(m: TextDiv<*, *>, o: IDoHtml, c: DoCtx) {
    o.startElt("div"); o.att("class", "tdi ${classRole(m.role)}"); o.att("id", null)
    for (item in m) writeBlock(item, o, c)
    o.endElt()
  }

  companion object {
    /**
     * A ready-made role set holding "head", for passing as colHeadRoles or rowHeadRoles.
     */
    val headRole = setOf("head")
  }
}
