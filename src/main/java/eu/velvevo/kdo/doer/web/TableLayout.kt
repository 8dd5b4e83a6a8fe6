/*
 * Places a TextTable's cells on a row-major grid of countCols by countRows slots, copying each
 * cell into every slot its row and column spans cover, so that later lookups can find its
 * position. The grid is filled once at construction. getColumnIdx and getRowIdx scan it for the
 * first slot holding the same cell instance, which is that cell's top-left corner.
 */
package eu.velvevo.kdo.doer.web

import eu.velvevo.kdo.material.TextCell
import eu.velvevo.kdo.material.TextRow
import eu.velvevo.kdo.material.TextTable

import kotlin.math.max

open class TableLayout(
	val table: TextTable<*>
) {
	protected var placedCells: Array<TextCell<*, *>?>
	init {
		val countCols = countCols
		val countRows = countRows
		val length = countCols * countRows
		this.placedCells = arrayOfNulls(length)
		// Each cell takes the first free slot of its row, then fills the slots covered by its row and column spans.
		for (rowIdx in 0 until table.rows.size) {
			val row = table.rows[rowIdx]
			val startRowIdx = rowIdx * countCols
			val endRowIdx = startRowIdx + countCols
			var offset = startRowIdx
			val iterator = row.iterator()
			cells@ while (iterator.hasNext()) {
				val curCd = iterator.next()
				val rowSpan = max(1, curCd.rowSpan)
				val colSpan = max(1, curCd.colSpan)
				while (true) {
					if (this.placedCells[offset] == null) {
						var rowOffset = 1
						subRows@ while (rowOffset < rowSpan && rowOffset + rowIdx < countRows) {
							val startSubRow = (rowOffset + rowIdx) * countCols
							val endSubRow = startSubRow + countCols
							// This is the same column in a later row. With 3 columns, a cell at
							// slot 1 with rowSpan 2 and colSpan 2 fills slots 4 and 5 here, then
							// slots 1 and 2 below.
							var subRowOffset = startSubRow + offset - startRowIdx
							for (colOffset in 0 until colSpan) {
								this.placedCells[subRowOffset++] = curCd
								if (subRowOffset >= endSubRow) {
									rowOffset++
									continue@subRows
								}
							}
							rowOffset++
						}
						for (colOffset in 0 until colSpan) {
							this.placedCells[offset++] = curCd
							if (offset >= endRowIdx) {
								// Once a span reaches the end of the row, any remaining cells of
								// that row are dropped.
								break@cells
							}
						}
						continue@cells
					}
					if (++offset >= endRowIdx) {
						break@cells
					}
				}
			}
		}
	}

	val countCols: Int
		get() = max(1, table.cols.size)

	val countRows: Int
		get() = table.rows.size

	fun getColumnIdx(cell: TextCell<*, *>?): Int {
		if (cell != null) {
			for (i in this.placedCells.indices) {
				if (cell === this.placedCells[i]) {
					return i % this.countCols
				}
			}
		}
		return -1
	}

	fun getRowIdx(cell: TextCell<*, *>?): Int {
		if (cell != null) {
			for (i in this.placedCells.indices) {
				if (cell === this.placedCells[i]) {
					return i / this.countCols
				}
			}
		}
		return -1
	}
}
