/*
 * Runs KdoGenerator and KdoDynGenerator on image sources and checks the results by image width.
 * img2img builds the transform parameters each doer uses. TAlbum and TAlbumStart publish a whole
 * folder statically, while TPhoto, TThumb, TPhotoPage and TPhotoStart form a dynamic site whose
 * one page links two images. The second test starts a server from an inline configuration naming
 * TPhoto as material loader and TPhotoStart as start doer. It stores the files over HTTP, then
 * fetches the page and each image it references.
 */
package eu.velvevo.kdo

import com.velvevo.src.ISrcContent
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect
import com.velvevo.src.fs.SrcFsTree
import eu.velvevo.ServerTestBase
import eu.velvevo.gen.kdo.KdoGenContext
import eu.velvevo.gen.kdo.KdoGenerator
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoOut
import eu.velvevo.kdo.doer.IDoerStart
import eu.velvevo.kdo.doer.binaries.DoerBinaryTransform
import eu.velvevo.kdo.doer.binaries.DoerBinaryTransformDyn
import eu.velvevo.kdo.doer.binaries.DoerBinaryTransformPageCtrl
import eu.velvevo.kdo.doer.binaries.DoerFolderTransform
import eu.velvevo.kdo.doer.elt
import eu.velvevo.kdo.doer.web.IDoerPageHtml
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.BinaryRoot
import eu.velvevo.kdo.material.IBinary
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.material.IMaterialRoot
import eu.velvevo.kdo.material.IMeta
import eu.velvevo.kdo.material.MaterialRoot
import eu.velvevo.src.transform.TfmParams
import eu.velvevo.src.transform.TransformMgr
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO

/**
 * img2img(10, "jpeg") gives sizeRules Px(Bounds(maxW'10')) with outType jpeg, a width bound with
 * the height left free.
 */
fun img2img(maxW: Int, outType: String) = TfmParams.ofType("img2img").setParam("sizeRules", "Px(Bounds(maxW'$maxW'))").setParam("outType", outType)

/** A folder published with its images 10 pixels wide, in JPEG. */
class TAlbum : DoerFolderTransform<TFolder>(img2img(10, "jpeg"))
class TAlbumStart : IDoerStart {
  // The folder is the single page; the cast fails if the root material is not a TFolder.
  override fun start(root: IMaterial, c: DoCtx) { c.singletonPage(root as TFolder, c.doer<TAlbum>()) }
}

/** A workspace item "x.xml" that stands for the image "x.png" beside it (the material loader of the test's generators). */
class TPhoto(override val parent: IMaterialRoot) : IBinary {
  override val root get() = parent
  override val node = null
  override val tag = "photo"
  /**
   * The image is found beside the item by swapping .xml for .png in its uri, so /photo.xml reads
   * /photo.png; the test stores both.
   */
  override val contentSrc: ISrcNode = parent.srcNode.findNodeByUri(parent.srcNode.srcUri.replace(".xml", ".png"))
  override fun meta(c: DoCtx): IMeta? = null
  /**
   * No children: ofChildren calls nothing and inChildren always returns null.
   */
  override fun ofChildren(cb: (IMaterial) -> Unit) {}
  override fun <T> inChildren(cb: (IMaterial) -> T?): T? = null
  companion object : ICachedObjectAspect {
    /**
     * Builds the root for the item's node and sets a TPhoto over that root as its start, so
     * material and root point at each other.
     */
    override fun buildObject(pContent: ISrcContent): Any = MaterialRoot(pContent as ISrcNode, null).also { it.start = TPhoto(it) }
  }
}

/** The photo 10 pixels wide, by params per material. */
class TThumb : DoerBinaryTransformDyn<TPhoto>() {
  /**
   * The material is ignored, so every photo gets the same 10-pixel PNG params.
   */
  override fun tfmParams(m: TPhoto, c: DoCtx) = img2img(10, "png")
}

/** A page showing the thumb and the photo 20 pixels wide (a page of the transform page controller). */
class TPhotoPage : IDoerPageHtml<TPhoto> {
  override fun doPage(sitePage: IDoSitePage<TPhoto>, out: IDoOut, c: DoCtx) {
    val m = sitePage.material
    // The 20-pixel image goes through the page controller, with a new transform doer built on each
    // call.
    val medium = c.doer<DoerBinaryTransformPageCtrl>().getOrAddPage(m, DoerBinaryTransform(img2img(20, "png")))
    out.asHtml(false).elt("p") {
      // The thumb is written first, so its reference is the first sprf the test finds and the one
      // expected to be 10 pixels wide.
      elt("img") { att("src", c.siteMgr.urlToPage(c.siteMgr.addPage(m, c.doer<TThumb>()))) }
      elt("img") { att("src", c.siteMgr.urlToPage(medium)) }
    }
  }
}
class TPhotoStart : IDoerStart {
  /**
   * The photo page is added for the root, which must be a TPhoto.
   */
  override fun start(root: IMaterial, c: DoCtx) { c.siteMgr.addPage(root as TPhoto, c.doer<TPhotoPage>()) }
}

/** Generations that transform binaries: a folder of images (static), an image served by a dynamic generation. */
class KdoTransformsTest {

  @Test
  fun folderTransformed(@TempDir dir: Path) {
    // Two 40 by 20 PNGs, one in a subfolder; each parent folder is created before ImageIO writes
    // the file.
    for (p in listOf("album/a.png", "album/sub/b.png")) ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", Files.createDirectories(dir.resolve("items/$p").parent).resolve(p.substringAfterLast('/')).toFile())
    val tree = SrcFsTree(dir.resolve("items"), null).setTransformMgr(TransformMgr())
    val gen = KdoGenerator().apply { setProperty(KdoGenerator.GENPROP_startDoer, TAlbumStart::class.java.name) }
    val site = Files.createDirectories(dir.resolve("site"))
    // The folder material is built straight from the /album node, not loaded from an item.
    gen.generate(KdoGenContext(null, TFolder(BinaryRoot(tree.getNode("/album"))), javaClass.classLoader), SrcFsTree(site, null).rootNode)
    // Regular files only, relative to the site and sorted, so the assert ignores folders and walk
    // order.
    val files = Files.walk(site).filter { Files.isRegularFile(it) }.map { site.relativize(it).toString() }.sorted().toList()
    // Each image keeps its folder path under res/ and takes the jpeg extension from outType.
    assertEquals(listOf("res/album/a.jpeg", "res/album/sub/b.jpeg"), files)
    // Both 40-pixel sources come out 10 wide, the bound TAlbum sets.
    assertEquals(listOf(10, 10), files.map { ImageIO.read(site.resolve(it).toFile()).width })
  }

  val client: HttpClient = HttpClient.newHttpClient()
  fun call(port: Int, svc: String, body: ByteArray?, vararg params: String): HttpResponse<ByteArray> {
    // Parameters are key and value pairs, and only values are URL-encoded; an odd count leaves a
    // last chunk of one, and destructuring it throws.
    val q = params.toList().chunked(2).joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, Charsets.UTF_8) }
    val req = HttpRequest.newBuilder(URI.create("http://localhost:$port/s/$svc?$q"))
    // A null body sends GET; any array, even an empty one, sends POST.
    return client.send((if (body == null) req.GET() else req.POST(HttpRequest.BodyPublishers.ofByteArray(body))).build(), HttpResponse.BodyHandlers.ofByteArray())
  }

  @Test
  fun dynamicTransformServed(@TempDir dir: Path) {
    // The material loader and the start doer are given by class name, and the server's real port
    // is read back from srv below.
    Files.writeString(dir.resolve("conf.xml"), """<universe code="t" port="0">
      <execFrame class="eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServlet" code="http" publicRootUrl="http://localhost" servletMapping="/s"/>
      <service loader="eu.velvevo.core.service.transform.SvcTransformMgrLoader" code="transform"/>
      <service loader="eu.velvevo.wsp.repos.SvcRepositoryLoader" code="repos"><fsWspProvider folder="wsp"/><wspType key="demo">
        <wspSvc loader="eu.velvevo.wsp.wspsvc.gen.WspSvcGenLoader" code="gen" materialLoader="${TPhoto::class.java.name}">
          <module code="gen_dyn" class="eu.velvevo.gen.kdo.KdoDynGenerator"><property name="kdo.startDoer" value="${TPhotoStart::class.java.name}"/></module>
        </wspSvc></wspType></service>
      <service loader="eu.velvevo.wsp.service.wspsrc.SvcWspSrcLoader" code="wspsrc"><repository code="repos"/></service></universe>""")
    val srv = ServerTestBase.startServer(dir.resolve("conf.xml"), Files.createDirectories(dir.resolve("srv")))
    try {
      val port = srv.port
      // An empty POST creates workspace w of type demo; its reply is not checked.
      call(port, "repos", ByteArray(0), "cdaction", "CreateWsp", "code", "w", "wspType", """{"wspType":{"key":"demo"}}""")
      val png = java.io.ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", it) }
      // The image and its item are stored as two sources, since TPhoto finds the image from the
      // item's uri.
      call(port, "wspsrc", png.toByteArray(), "cdaction", "PutSrc", "param", "w", "refUri", "/photo.png")
      call(port, "wspsrc", "<photo/>".toByteArray(), "cdaction", "PutSrc", "param", "w", "refUri", "/photo.xml")
      val page = String(call(port, "gen", null, "cdaction", "Page", "param", "w", "gen", "dyn", "refUri", "/photo.xml").body())
      // Each image of the page is served from its reference: the thumb by its doer, the other by the page controller.
      val sprfs = Regex("sprf=([^\"]+)").findAll(page).map { URLDecoder.decode(it.groupValues[1], Charsets.UTF_8) }.toList()
      assertEquals(2, sprfs.size, page)
      val served = sprfs.map { call(port, "gen", null, "cdaction", "Page", "param", "w", "gen", "dyn", "refUri", "/photo.xml", "sprf", it) }
      assertEquals(listOf("image/png", "image/png"), served.map { it.headers().firstValue("Content-Type").orElse(null) })
      // Widths follow the order of the images on the page: the thumb is 10, the controller's image
      // 20.
      assertEquals(listOf(10, 20), served.map { ImageIO.read(it.body().inputStream()).width })
      // A reference to no material: no page.
      assertEquals(404, call(port, "gen", null, "cdaction", "Page", "param", "w", "gen", "dyn", "refUri", "/photo.xml", "sprf", "*${TThumb::class.java.name}*/none.xml!0").statusCode())
    } finally {
      // Stopped in finally so a failing assert does not leave the server running.
      srv.stop()
    }
  }
}
