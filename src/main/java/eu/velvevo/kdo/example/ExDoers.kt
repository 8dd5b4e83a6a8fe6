package eu.velvevo.kdo.example

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.kdo.doer.IDoOut
import eu.velvevo.kdo.doer.IDoerStart
import eu.velvevo.kdo.doer.elt
import eu.velvevo.kdo.doer.html
import eu.velvevo.kdo.doer.hx
import eu.velvevo.kdo.doer.metaCharsetUTF8
import eu.velvevo.kdo.doer.section
import eu.velvevo.kdo.doer.tag
import eu.velvevo.kdo.doer.web.DoOutlineHtml
import eu.velvevo.kdo.doer.web.DoerInlineTextBase
import eu.velvevo.kdo.doer.web.DoerRSSPage
import eu.velvevo.kdo.doer.web.RSSChannel
import eu.velvevo.kdo.doer.web.RSSChannelPre
import eu.velvevo.kdo.doer.web.RSSItem
import eu.velvevo.kdo.doer.web.DoerText
import eu.velvevo.kdo.doer.web.IDoerPageHtml
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.organizers.DoOutline
import eu.velvevo.kdo.organizers.IDoOutlineEntry
import eu.velvevo.kdo.util.DoProps

/**
 * Start doer of the example model: an outline of the guide whose entries are pages, the guide at
 * /index.html and each section under /co/; in a static generation, also an RSS feed /news.rss.xml
 * of the sections, whose links start with the generator property [PROP_siteUrl].
 */
class ExStart : IDoerStart {
  companion object {
    const val PROP_siteUrl = "example.siteUrl"
  }

  override fun start(root: IMaterial, c: DoCtx) {
    c.doer<DoOutline>().startWithPage(root, c.doer<ExPage>(), c.doer<ExChildren>())
    val guidePage = c.doer<DoOutline>().root!!.page
    if (!c.generator.isDynGen) {
      val channel = RSSChannelPre(c.generator.getProperty(PROP_siteUrl)?.toString() ?: "http://localhost/").apply {
        code = "news"
        title = (root as ExGuide).title
        description = root.title
        setLinkFromPage(guidePage!!)
      }
      c.props.set(RSSChannel::class.java, channel)
      c.siteMgr.addPage(root, c.doer<DoerRSSPage<IMaterial>>(), null, DoProps().init(RSSChannel::class.java, channel))
    }
  }
}

/** Children of an outline entry: one page per section. */
class ExChildren : DoOutline.IDoerChildren<IMaterial> {
  override fun doChildren(parent: DoOutline.OutlineEntry<IMaterial>, c: DoCtx) {
    (parent.material as IExSections).sections.forEach { parent.appendPage(it, c.doer<ExPage>(), this) }
  }
}

/** The HTML page of the guide or of a section: the outline as navigation, the title, then the text. */
class ExPage : IDoerPageHtml<IMaterial> {
  override fun pageFolderHint(m: IMaterial, props: DoProps?, c: DoCtx) = if (m is ExGuide) "" else "co"
  override fun pageNameHint(m: IMaterial, props: DoProps?, c: DoCtx) = if (m is ExGuide) "index" else (m as ExSection).xmlId ?: "section"

  override fun doPage(sitePage: IDoSitePage<IMaterial>, out: IDoOut, c: DoCtx) {
    val m = sitePage.material as IExSections
    // Each section page written is an item of the feed, written after the pages (doing step 1).
    (c.props.get(RSSChannel::class.java) as RSSChannelPre?)?.takeIf { m is ExSection }?.also { ch ->
      ch.items.add(RSSItem(ch).apply { title = m.title; setLinkFromPage(sitePage); description = StringBuilder().also { sb -> (m as ExSection).body.forEach { p -> (p as ExPara).forEach { c.doer<DoerInlineTextBase>().asString(it, sb, c) }; sb.append(' ') } }.trim().toString() })
    }
    out.asHtmlDoc(false).html("en") {
      elt("head") { metaCharsetUTF8(); elt("title") { txt(m.title) } }
      elt("body") {
        tag("nav") { c.doer<ExOutlineHtml>().writeOutline(c.doer<DoOutline>().root!!, sitePage, this, c) }
        section("page") {
          hx { txt(m.title) }
          if (m is ExSection) c.doer<DoerText<ExBody>>().writeText(m.body, this, c)
        }
      }
    }
  }
}

/** The outline, with the titles of the sections as link texts. */
class ExOutlineHtml : DoOutlineHtml() {
  override fun doTitle(n: IDoOutlineEntry<*>, o: IDoHtml, c: DoCtx) {
    o.txt((n.material as IExSections).title)
  }
}
