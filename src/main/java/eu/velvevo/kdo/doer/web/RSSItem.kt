/*
 * Builds one RSS item for a channel and writes it as an item element. The setters turn a site page
 * into a URL through the channel, and turn a date into both an RFC 1123 pubDate string and a
 * sortKey. writeItem wraps writeItemProps, which always writes title, link and description, and
 * writes pubDate, guid and image only when they are set. A subclass adds a content:encoded body by
 * returning true from getWithBody and writing HTML in writeContent.
 */
package eu.velvevo.kdo.doer.web

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.kdo.doer.IDoXml
import eu.velvevo.kdo.doer.elt
import eu.velvevo.kdo.doer.txt
import eu.velvevo.kdo.doout.DoHtmlPolyglotToAppendable
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

open class RSSItem(val channel: RSSChannel) {
	var title = ""
	var link = ""
	var description = ""
	var guid: String? = null
	var pubDate: String? = null
	var image: String? = null
	var sortKey: LocalDateTime? = null

	fun setLinkFromPage(pg: IDoSitePage<*>) {
		this.link = channel.urlFromDestUri(pg.destUri);
	}

	fun setPubDate(dt: LocalDate?) {
		if (dt == null) {
			sortKey = null
			pubDate = null
		} else {
			val key = dt.atStartOfDay();
			sortKey = key
			// The date becomes midnight in the JVM default time zone before formatting, so the
			// offset shown in pubDate depends on the host.
			pubDate = ZonedDateTime.of(key, ZoneOffset.systemDefault()).format(DateTimeFormatter.RFC_1123_DATE_TIME)
		}
	}

	fun setImageFromPage(pg: IDoSitePage<*>) {
		this.image = channel.urlFromDestUri(pg.destUri);
	}

	open fun writeItem(rssPage: IDoSitePage<IMaterial>, o: IDoXml, c: DoCtx) {
		o.elt("item") {
			writeItemProps(rssPage, o, c)
		}
	}

	protected open fun writeItemProps(rssPage: IDoSitePage<IMaterial>, o: IDoXml, c: DoCtx) {
		o.elt("title") {
			txt(title)
		}
		o.elt("link") {
			txt(link)
		}
		o.elt("description") {
			txt(description)
		}
		pubDate?.let {
			o.elt("pubDate") {
				txt(it)
			}
		}
		guid?.let {
			o.elt("guid") {
				att("isPermaLink", "false")
				txt(it)
			}
		}
		image?.let {
			o.elt("media:content") {
				att("url", it)
			}
		}
		if (getWithBody()) {
			// HTML goes into a buffer first, so an empty body writes no element.
			val ct = DoHtmlPolyglotToAppendable(StringBuilder())
			writeContent(rssPage, ct, c)
			if (ct.out.isNotEmpty()) {
				o.elt("content:encoded") {
					txt(ct.out)
				}
			}
		}
	}

	open fun getWithBody(): Boolean {
		return false
	}

	protected open fun writeContent(rssPage: IDoSitePage<IMaterial>, o: IDoHtml, c: DoCtx) {
	}
}
