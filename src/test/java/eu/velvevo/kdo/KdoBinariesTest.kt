/*
 * Generates a small site from a filesystem tree with KdoGenerator and checks the files it writes.
 * The generator gets the IDoerStart to use by class name. TBinStart then registers outputs for the
 * start material: a copy of the image, an HTML page from TImgPage, a folder copy, a PDF from TPdf,
 * and images passed through TSvgOrImg, whose transform bounds bitmaps to 100 pixels wide.
 * Generator properties carry the folder node and the remote URLs that the doers read back. A
 * second test fills a RemoteDesc from a map. A third runs CallExternProcess as the start doer,
 * with placeholders in its arguments, environment and directory.
 */
package eu.velvevo.kdo

import com.sun.net.httpserver.HttpServer
import com.velvevo.src.ISrcNode
import com.velvevo.src.fs.SrcFsTree
import eu.velvevo.commons.syntax.json.JsonSerializerToHandler
import eu.velvevo.core.dialog.IContext
import eu.velvevo.core.service.remotecontent.RemoteContentTest
import eu.velvevo.core.service.remotecontent.SvcRemoteContent
import eu.velvevo.core.universe.Universe
import eu.velvevo.gen.kdo.KdoGenContext
import eu.velvevo.gen.kdo.KdoGenerator
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.kdo.doer.IDoOut
import eu.velvevo.kdo.doer.IDoerStart
import eu.velvevo.kdo.doer.binaries.DoerBinary
import eu.velvevo.kdo.doer.binaries.DoerBinaryTransform
import eu.velvevo.kdo.doer.binaries.DoerSvgOrBitmap
import eu.velvevo.kdo.doer.binaries.DoerFolder
import eu.velvevo.kdo.doer.binaries.DoerPageHtmlPdf
import eu.velvevo.kdo.doer.binaries.DoerRemote
import eu.velvevo.kdo.doer.binaries.IRemoteDescBestResSelector
import eu.velvevo.kdo.doer.binaries.IRemoteDescTags
import eu.velvevo.kdo.doer.binaries.ImgPropsUnits
import eu.velvevo.kdo.doer.binaries.RemoteDesc
import eu.velvevo.kdo.doer.binaries.RemoteResDescHandler
import eu.velvevo.kdo.doer.binaries.findBestRemoteRes
import eu.velvevo.kdo.doer.binaries.getImgProps
import eu.velvevo.kdo.doer.call.CallExternProcess
import eu.velvevo.kdo.doer.elt
import eu.velvevo.kdo.doer.web.DoerImgSrcSet
import eu.velvevo.kdo.doer.web.DoerRemoteEmbed
import eu.velvevo.kdo.doer.web.IDoerPageHtml
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.Binary
import eu.velvevo.kdo.material.BinaryFolder
import eu.velvevo.kdo.material.BinaryRoot
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.src.transform.TfmParams
import eu.velvevo.src.transform.TransformMgr
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO

/**
 * Binary and folder materials that differ from their bases only by the tag value.
 */
class TImg(root: BinaryRoot) : Binary(root) { override val tag = "img" }
class TFolder(root: BinaryRoot) : BinaryFolder(root) { override val tag = "folder" }

/** Images under 100 pixels wide, SVG as they are. */
class TSvgOrImg : DoerSvgOrBitmap<TImg, TImg, TImg>(DoerBinary(), DoerBinaryTransform(TfmParams.ofType("img2img").setParam("sizeRules", "Px(Bounds(maxW'100'))"), true))

/** Start doer: the image copied, a page showing it (srcset, properties, remote embeds), a folder, a PDF, small images. */
class TBinStart : IDoerStart {
  /**
   * Per the expected files, the plain copy is res/photo.png and the 100-pixel-wide file comes from
   * TSvgOrImg; the three other numbered copies are the srcset sizes written by the page.
   */
  override fun start(root: IMaterial, c: DoCtx) {
    val img = root as TImg
    c.singletonPage(img, c.doer<DoerBinary<TImg>>())
    c.siteMgr.addPage(img, c.doer<TImgPage>(), null, null)
    // The folder node is the one the test stores under test.folder, /fold, so its content is
    // copied to res/fold.
    c.singletonPage(TFolder(BinaryRoot(c.generator.getProperty("test.folder") as ISrcNode)), c.doer<DoerFolder<TFolder>>())
    c.siteMgr.addPage(img, c.doer<TPdf>(), null, null)
    c.singletonPage(img, c.doer<TSvgOrImg>())
    // The SVG is looked up by URI from the image's source node and copied unchanged to
    // res/logo.svg, because TSvgOrImg keeps SVG as it is.
    c.singletonPage(TImg(BinaryRoot(img.root.srcNode.findNodeByUri("/logo.svg"))), c.doer<TSvgOrImg>())
  }
}

class TImgPage : IDoerPageHtml<TImg> {
  override fun doPage(sitePage: IDoSitePage<TImg>, out: IDoOut, c: DoCtx) {
    val o = out.asHtmlDoc(false)
    o.elt("body") {
      // DoerImgSrcSet writes src, width, height and srcset on the img element and produces the
      // sized copies those attributes name.
      elt("img") { c.doer<DoerImgSrcSet<TImg>>().writeImgSrcsetAtts(sitePage.material, this, c) }
      // No dpi is stored in the file, and 1800 x 900 pixels come out as 47.63 x 23.81 cm, which
      // matches 96 pixels per inch (1800 / 96 x 2.54 = 47.625).
      val p = sitePage.material.getImgProps(ImgPropsUnits.cm)
      elt("p") { txt("${p.width} x ${p.height} cm, dpi ${p.dpi}, rot ${p.rot}") }
      // Per the expected HTML, the self-described clip becomes a video element, the PNG known by
      // its Content-Type becomes an img, and the unreachable URL becomes a bare link.
      for (u in (c.generator.getProperty("test.remotes") as List<*>)) c.doer<DoerRemoteEmbed>().writeEmbedOrLink(c.doer<DoerRemote>().getRemoteDesc(u as String), false, this, c)
      // Among the clip's alternates, the highest quality is preferred over the lowest; its
      // relative path ?q=high resolves against the clip URL, giving clip?q=high.
      val best = c.doer<DoerRemote>().getRemoteDesc((c.generator.getProperty("test.remotes") as List<*>)[0] as String).findBestRemoteRes(IRemoteDescBestResSelector.OrderedTags(IRemoteDescTags.Quality.highest, IRemoteDescTags.Quality.lowest))
      elt("p") { txt("best: ${best?.url}") }
    }
  }
}

class TPdf : DoerPageHtmlPdf<TImg>() {
  /**
   * The parentheses in the title are escaped in the PDF text operator, as the final check shows.
   */
  override fun writeHtmlHead(page: IDoSitePage<TImg>, o: IDoHtml, c: DoCtx) { o.elt("title") { txt("Photo (x) report") } }
  /**
   * The ampersand stays literal in the PDF text.
   */
  override fun writeHtmlBody(page: IDoSitePage<TImg>, o: IDoHtml, c: DoCtx) { o.elt("p") { txt("A photo of ${page.material.contentSrc.contentName} & more.") } }
}

/** Generations of small items the test writes: binaries, transforms, folder, PDF, remote resources, an external process. */
class KdoBinariesTest {

  @Test
  fun binariesPdfAndRemotes(@TempDir dir: Path) {
    // Each item is a folder named like a file that holds a file of that name; the node /photo.png
    // is that folder.
    val items = Files.createDirectories(dir.resolve("items/photo.png"))
    // A new 1800 x 900 RGB image is all black, and its size sets the widths expected for the
    // resized copies.
    ImageIO.write(BufferedImage(1800, 900, BufferedImage.TYPE_INT_RGB), "png", items.resolve("photo.png").toFile())
    Files.createDirectories(dir.resolve("items/fold/sub"))
    Files.writeString(dir.resolve("items/fold/sub/a.txt"), "A")
    Files.writeString(Files.createDirectories(dir.resolve("items/logo.svg")).resolve("logo.svg"), "<svg/>")
    // The clip describes itself as a video with two quality alternates, and pic.png is served as a
    // PNG.
    val remote: HttpServer = RemoteContentTest.startRemote()
    val base = "http://localhost:${remote.address.port}"
    try {
      val tree = SrcFsTree(dir.resolve("items"), null).setTransformMgr(TransformMgr())
      val universe = Universe("t")
      // The universe returned by the IContext lambda below holds this remote-content service.
      SvcRemoteContent().declareInUniverse(universe, "remoteContent")
      val gen = KdoGenerator().apply {
        // TBinStart reads test.folder and test.remotes back from these properties; the third
        // remote URL is unreachable.
        setProperty(KdoGenerator.GENPROP_startDoer, TBinStart::class.java.name)
        setProperty("test.folder", tree.getNode("/fold"))
        setProperty("test.remotes", listOf("$base/clip", "$base/pic.png", "http://localhost:1/x"))
      }
      val site = Files.createDirectories(dir.resolve("site"))
      gen.generate(KdoGenContext(IContext { universe }, TImg(BinaryRoot(tree.getNode("/photo.png"))), javaClass.classLoader), SrcFsTree(site, null).rootNode)
      val files = Files.walk(site).filter { Files.isRegularFile(it) }.map { site.relativize(it).toString() }.sorted().toList()
      // Relative paths of all written files, sorted, so the order of generation does not matter.
      assertEquals(listOf("co/photo.html", "photo.html", "photo.pdf", "res/fold/sub/a.txt", "res/logo.svg", "res/photo.png", "res/photo_2.png", "res/photo_3.png", "res/photo_4.png", "res/photo_5.png"), files)
      val html = Files.readString(site.resolve("co/photo.html"))
      // The 1800-pixel copy is the src, the srcset lists the 300, 900 and 1800 pixel copies, and
      // the paths climb one level because the page sits in co/.
      assertTrue(html.contains("""<img loading="lazy" src="../res/photo_3.png" width="1800" height="900" sizes="auto" srcset="../res/photo_4.png 300w, ../res/photo_5.png 900w, ../res/photo_3.png 1800w">"""), html)
      // Widths of photo_2 to photo_5 in order: 100 from TSvgOrImg, then 1800, 300 and 900 from the
      // srcset.
      assertEquals(listOf(100, 1800, 300, 900), (2..5).map { ImageIO.read(site.resolve("res/photo_$it.png").toFile()).width })
      assertTrue(html.contains("<p>47.63 x 23.81 cm, dpi null, rot false</p>"), html)
      // Remote: a video that describes itself, an image known by its HTTP answer, an unreachable resource.
      assertTrue(html.contains("""<video src="$base/clip" controls></video><img src="$base/pic.png"><a href="http://localhost:1/x" target="_blank"></a><p>best: $base/clip?q=high</p>"""), html)
      assertEquals("<svg/>", Files.readString(site.resolve("res/logo.svg")))
      assertTrue(Files.readString(site.resolve("photo.html")).contains("""<script type="application/json" id="ps-options">{}</script>"""))
      val pdf = Files.readString(site.resolve("photo.pdf"), Charsets.ISO_8859_1)
      // The PDF is read as ISO-8859-1 so that each byte maps to one char; the doubled backslash in
      // the Kotlin literal is a single backslash in the PDF.
      assertTrue(pdf.startsWith("%PDF-1.4") && pdf.contains("(Photo \\(x\\) report) Tj") && pdf.contains("(A photo of photo.png & more.) Tj") && pdf.endsWith("%%EOF\n"), pdf)
    } finally {
      remote.stop(0)
    }
  }

  @Test
  fun remoteDescOwnKeys() {
    val desc = RemoteDesc("u")
    // The map is fed as JSON events; lang and width are keys the handler does not know, so they go
    // to the custom maps of the description and of its first alternate.
    JsonSerializerToHandler(RemoteResDescHandler(desc)).`val`(mapOf("lang" to "fr", "alts" to listOf(mapOf("path" to "a.mp4", "width" to "640"))))
    assertEquals(listOf(mapOf("lang" to "fr"), mapOf("width" to "640")), listOf(desc.custom, desc.alts[0].custom))
  }

  @Test
  fun externProcess(@TempDir dir: Path) {
    Files.createDirectories(dir.resolve("items/photo.png"))
    Files.writeString(dir.resolve("items/photo.png/photo.png"), "x")
    val tree = SrcFsTree(dir.resolve("items"), null)
    val errors = ArrayList<String>()
    val gen = object : KdoGenerator() {
      // Errors are collected instead of logged, so the test can check them.
      override fun logError(txt: String, vararg params: Any) { errors.add(txt) }
    }.apply {
      setProperty(KdoGenerator.GENPROP_startDoer, CallExternProcess::class.java.name)
      setProperty("process.command", "sh")
      // ${'$'} writes a literal dollar sign in Kotlin. ${srcUri} becomes the material URI
      // /photo.png, passed as $0 of the shell script, and $GREETING comes from the environment,
      // giving "hello world /photo.png".
      setProperty("process.args", """["-c", "echo \"${'$'}GREETING ${'$'}0\" > out.txt", "${'$'}{srcUri}"]""")
      // ${genProp:who} takes the generator property who, set to world below.
      setProperty("process.env", """{"GREETING": "hello ${'$'}{genProp:who}"}""")
      // The process runs in the destination folder, so out.txt lands at the site root.
      setProperty("process.dir", "${'$'}{destPath}")
      setProperty("who", "world")
    }
    val site = Files.createDirectories(dir.resolve("site"))
    val ctx = KdoGenContext(null, TImg(BinaryRoot(tree.getNode("/photo.png"))), javaClass.classLoader)
    gen.generate(ctx, SrcFsTree(site, null).rootNode)
    assertEquals("hello world /photo.png\n", Files.readString(site.resolve("out.txt")))
    assertTrue(errors.isEmpty(), errors.toString())
    // A failing process: its error output is logged as an error.
    gen.setProperty("process.args", """["-c", "echo boom >&2; exit 3"]""")
    gen.generate(ctx, SrcFsTree(site, null).rootNode)
    // The script exits with 3, and its standard error, including the newline, is the single error
    // logged.
    assertEquals(listOf("boom\n"), errors)
  }
}
