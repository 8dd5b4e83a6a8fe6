package eu.velvevo.kdo.doer.web

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.kdo.doer.IDoer
import eu.velvevo.kdo.doer.elt
import eu.velvevo.kdo.doer.tag
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.organizers.IDoOutlineEntry

/**
 * Writes an HTML outline that represent any [IDoOutlineEntry].
 * - The default implementation use ul/li/a elements, but all markup construction has been splitted
 * in small methods, to allow easy overriding of only a  few code part.
 */
open class DoOutlineHtml: IDoer {

	/**
	 * Writes the children of [root] in HTML (ul tag), if any. Emphasizes the li that match the [current] page.
	 */
	open fun writeOutline(root: IDoOutlineEntry<*>, current: IDoSitePage<*>?, o: IDoHtml, c: DoCtx) {
		// The current page is kept in a field for the whole walk so writeLI and writeLink can
		// compare against it, so an instance writes one outline at a time.
		curr = current
		val ch = getChildren(root)
		if(ch.isNotEmpty()) {
			writeSubList(root, ch, o, c)
		}
		curr = null
	}

	protected open fun writeSubList(parent: IDoOutlineEntry<*>, children: List<IDoOutlineEntry<*>>, o: IDoHtml, c: DoCtx) {
		o.tag("ul", "otl") {
			for(ch in children) {
				writeLI(ch, o, c)
			}
		}
	}

	protected open fun writeLI(n: IDoOutlineEntry<*>, o: IDoHtml, c: DoCtx) {
		o.tag("li", if(curr == n.page) currPgClass else null) {
			writeLink(n, o, c)
			val ch = getChildren(n)
			if(ch.isNotEmpty()) {
				writeSubList(n, ch, o, c)
			}
		}
	}

	protected open fun writeLink(n: IDoOutlineEntry<*>, o: IDoHtml, c: DoCtx) {
		o.elt("a") {
			val page = n.page
			// Entries without a page give an a element with no href.
			if(page != null) {
				// On the current page the link only targets the entry's anchor, and gets no href
				// at all without one.
				if(curr == page) {
					att("class", currPgClass)
					val anchor = n.anchor
					if(anchor != null) att("href", "#" + anchor)
				} else {
					att("href", c.siteMgr.urlToPage(page))
				}
			}
			doTitle(n, o, c)
		}
	}

	/*
	 * ===== Some overridable small methods ================
	 */

	var curr: IDoSitePage<*>? = null
	protected open fun getChildren(parent: IDoOutlineEntry<*>): List<IDoOutlineEntry<*>> = parent.children
	/** Value used in att "class" that mark the li and the link associated to the current page. */
	var currPgClass: String? = "currPg"
	protected open fun doTitle(n: IDoOutlineEntry<*>, o: IDoHtml, c: DoCtx) {
		if(n.page != null) {
			o.txt(c.siteMgr.urlToPage(n.page))
		} else {
			o.txt("...")
		}
	}


}
