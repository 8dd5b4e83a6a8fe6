/*
 * Writes an RSS 2.0 feed document for a site page by opening the root rss element and letting the
 * page's RSSChannel write its content inside it.
 */
package eu.velvevo.kdo.doer.web

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoOut
import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps

/**
 * A page doer that produces an RSS feed from the RSSChannel found in the page props.
 */
open class DoerRSSPage<M: IMaterial> : IDoerPage<IMaterial> {
  override fun doPage(sitePage: IDoSitePage<IMaterial>, out: IDoOut, c: DoCtx) {
    // Both the props and the RSSChannel are asserted non-null, so a page without them throws
    // NullPointerException.
    val props = sitePage.props!!
    val channel = props.get<RSSChannel>()!!
    val xml = out.asXml()

    with(xml) {
      xml.startElt("rss")
      xml.att("version", "2.0")
      // These namespace prefixes are declared on the root, so any element the channel writes can
      // use them.
      xml.att("xmlns:content", "http://purl.org/rss/1.0/modules/content/")
      xml.att("xmlns:dc", "http://purl.org/dc/elements/1.1/")
      xml.att("xmlns:atom", "http://www.w3.org/2005/Atom")
      xml.att("xmlns:media", "http://search.yahoo.com/mrss/")
      channel.writeChannel(sitePage, xml, c)
      // This closes rss, so it must follow writeChannel.
      xml.endElt()
    }
  }

  override fun pageFolderHint(m: IMaterial, props: DoProps?, c: DoCtx): String {
    return ""
  }

  override fun pageNameHint(m: IMaterial, props: DoProps?, c: DoCtx): String? {
    // Yields null when props or the channel is missing.
    return props?.get<RSSChannel>()?.code
  }

  override fun pageExtension(m: IMaterial, props: DoProps?, c: DoCtx): String {
    return ".rss.xml"
  }

  override fun doingStep(m: IMaterial, props: DoProps?, c: DoCtx): Int {
    return 1
  }
}
