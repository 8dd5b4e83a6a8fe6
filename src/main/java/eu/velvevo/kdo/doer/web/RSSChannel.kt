package eu.velvevo.kdo.doer.web

import com.velvevo.s.fw.utils.HUrl
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoXml
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Helper class to write a <channel> of an RSS xml file. */
abstract class RSSChannel(rootUrl: String) {
   /**
    * The root URL of the target web site that will be prepended to paths extracted from the pages.
    * A trailing '/' is removed.
    */
   val rootUrl: String

   init {
      // Only one trailing slash is stripped; urlFromPath supplies the separator.
      this.rootUrl = if (rootUrl.endsWith('/')) rootUrl.substring(0, rootUrl.length - 1) else rootUrl
   }

   /**
    * The code identifying the channel.
    * [setCodeAndLinkFromPage] sets it to the file name (without extension nor query string) of the page's dest URI.
    */
   var code: String? = null

   /**
    * The URL of the HTML page of the channel.
    * This URL is solely used in the <channel><link>.
    */
   var link: String = ""

   /** The <channel><title> of the RSS file. */
   var title: String = ""

   /** The <channel><description> of the RSS file. */
   var description: String = ""

   /**
    * The <channel><image> URL of the RSS file.
    * The <image> element is written only if this is set.
    */
   var image: String? = null

   /**
    * The <channel><lastBuildDate> of the RSS file as RFC_1123_DATE_TIME string.
    * Defaults to the creation time of this channel.
    */
   var lastBuildDate: String? = null

   init {
      lastBuildDate = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())
   }

   fun setCodeAndLinkFromPage(pg: IDoSitePage<*>?) {
      // A null page leaves code and link unchanged.
      if (pg == null) return
      // Example: "a/news.rss?x=1" gives "news"; for "a/news.v2.rss" only the part before the first
      // dot, "news", is kept.
      code = pg.destUri.substringBefore('?').substringAfterLast('/').substringBefore('.')
      link = urlFromDestUri(pg.destUri)
   }

   fun setLinkFromPage(pg: IDoSitePage<*>) {
      link = urlFromDestUri(pg.destUri)
   }

   fun setImageFromPage(pg: IDoSitePage<*>) {
      image = urlFromDestUri(pg.destUri)
   }

   fun setLastBuildDate(dt: LocalDate) {
      // A bare date is taken as midnight at the start of that day.
      val time = LocalDateTime.of(dt, LocalTime.MIDNIGHT)
      setLastBuildDate(time)
   }

   fun setLastBuildDate(dt: LocalDateTime) {
      // The date-time is placed in the system default zone, so the written offset depends on the
      // host.
      lastBuildDate = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.of(dt, ZoneOffset.systemDefault()))
   }

   fun setLastBuildDate(dt: ZonedDateTime) {
      lastBuildDate = DateTimeFormatter.RFC_1123_DATE_TIME.format(dt)
   }

   /**
    * Exactly one slash joins root and path: with rootUrl "R", "a.html" and "/a.html" both give
    * "R/a.html".
    */
   fun urlFromPath(path: CharSequence): String =
      if (path.startsWith('/')) rootUrl + path
      else rootUrl + "/" + path

   fun urlFromDestUri(destUri: String): String {
      // The query string is dropped before encoding, so it never reaches the URL.
      val target = HUrl.encodeUrl(destUri.substringBefore('?'))
      return urlFromPath(target)
   }

   /**
    * Writes the <channel> element: its properties, then its items.
    * Writes: <channel>:(<title>, <atom:link>, <link>, <description>, <image>?, <lastBuildDate>?, <item>*)
    */
   open fun writeChannel(rssPage: IDoSitePage<IMaterial>, o: IDoXml, c: DoCtx) {
      o.startElt("channel")
      writeChannelProps(rssPage, o, c)
      writeItems(rssPage, o, c)
      o.endElt()
   }

   protected open fun writeChannelProps(rssPage: IDoSitePage<IMaterial>, o: IDoXml, c: DoCtx) {
      o.startElt("title")
      o.txt(title)
      o.endElt()

      o.startElt("atom:link")
      o.att("href", urlFromDestUri(rssPage.destUri))
      o.att("rel", "self")
      o.att("type", "application/rss+xml")
      o.endElt()

      o.startElt("link")
      o.txt(link)
      o.endElt()

      o.startElt("description")
      o.txt(description)
      o.endElt()

      // RSS requires url, title and link inside image, so the channel title and link are repeated
      // here.
      image?.let {
         o.startElt("image")
         o.startElt("url")
         o.txt(it)
         o.endElt()
         o.startElt("title")
         o.txt(title)
         o.endElt()
         o.startElt("link")
         o.txt(link)
         o.endElt()
         o.endElt()
      }

      lastBuildDate?.let {
         o.startElt("lastBuildDate")
         o.txt(it)
         o.endElt()
      }
   }

   /** Writes the <item> elements (<channel> must have already been opened and is closed by the caller) */
   abstract fun writeItems(rssPage: IDoSitePage<IMaterial>, o: IDoXml, c: DoCtx)
}
