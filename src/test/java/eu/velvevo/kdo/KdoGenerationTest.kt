/*
 * Drives whole generations of the example model and checks the files they produce. Each test
 * writes its inputs into a JUnit temporary folder and loads them through SrcFsTree. It then either
 * runs a KdoGenerator into another folder or asks a KdoDynGenerator for one page. The start doer
 * is chosen by a class-name property, so the test never holds the doer itself, and TCycleStart
 * hands its site map back through a companion field. Other tests cover RELAX NG and XSD validation
 * of items and raw output to a stream.
 */
package eu.velvevo.kdo

import com.velvevo.src.fs.SrcFsTree
import com.velvevo.src.ISrcNode
import eu.velvevo.gen.kdo.KdoDynGenerator
import eu.velvevo.gen.kdo.KdoGenContext
import eu.velvevo.gen.kdo.KdoGenerator
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoerStart
import eu.velvevo.kdo.doer.web.DoerText
import eu.velvevo.kdo.example.ExBody
import eu.velvevo.kdo.example.ExChildren
import eu.velvevo.kdo.example.ExGuide
import eu.velvevo.kdo.example.ExPage
import eu.velvevo.kdo.example.ExStart
import eu.velvevo.kdo.gen.DoSiteDynMgr
import eu.velvevo.kdo.gen.DoSiteDynPage
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.material.IMeta
import eu.velvevo.kdo.material.ITextBlock
import eu.velvevo.kdo.material.TextCell
import eu.velvevo.kdo.material.TextCol
import eu.velvevo.kdo.material.TextRow
import eu.velvevo.kdo.material.TextTable
import eu.velvevo.kdo.organizers.DoOutline
import eu.velvevo.kdo.organizers.DoSiteMap
import eu.velvevo.kdo.util.XmlStructInvalidException
import eu.velvevo.kdo.util.validateRng
import eu.velvevo.kdo.util.validateXsd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** An outline started with a page doer alone, whose root lists itself; a site map whose folder and entry repeat themselves. */
class TCycleStart : IDoerStart {
  /**
   * Set by each start call and read by the test after generate returns; it is shared by all
   * instances, so the last generation that used this doer wins, and reading it before any start
   * throws UninitializedPropertyAccessException.
   */
  companion object { lateinit var map: DoSiteMap }
  override fun start(root: IMaterial, c: DoCtx) {
    // The outline's root page is the root material itself, shown by an ExPage doer.
    val outline = c.doer<DoOutline>().apply { startWithPage(root, c.doer<ExPage>()) }
    // Appending the same material and doer under the root page makes the outline list its own root
    // as a child.
    outline.root!!.appendPage(root, c.doer<ExPage>())
    // The cast fails for any root other than an ExGuide, and the index fails for a guide with no
    // section; the test's guide has two.
    val section = (root as ExGuide).sections[0]
    // Declared before assignment because a lambda cannot name itself in its own initializer; the
    // lambda passes itself as the folder's children callback, so each level appends the same
    // folder again, and the test expects the map to mark the repeat as a cycle.
    lateinit var folder: (DoSiteMap) -> Unit
    folder = { it.appendFolder(section, c.doer<ExChildren>(), folder) }
    lateinit var entry: (DoSiteMap) -> Unit
    // The same self-reference for an entry pointing at the root material and the outline's root
    // page, whose callback appends the identical entry beneath it.
    entry = { it.appendEntry(root, outline.root!!.page!!, null, entry) }
    // The map starts with the root as its folder, then gets the folder and the entry as children
    // in that order, which the test's destructuring relies on.
    map = c.doer<DoSiteMap>().apply { startWithFolder(root); folder(this); entry(this) }
  }
}

/** A static generation of the example model from an item the test writes. */
class KdoGenerationTest {

  @Test
  fun staticSiteOfTheExampleModel(@TempDir dir: Path) {
    val items = Files.createDirectories(dir.resolve("items"))
    // The first top section holds a nested section with no xml:id; the &amp; in its title parses
    // to a plain ampersand, which the asserts expect escaped again in HTML and RSS.
    Files.writeString(items.resolve("guide.xml"), """<sc:item xmlns:sc="urn:velvevo:kdo" xmlns:ex="urn:velvevo:kdo:example"><ex:guide>
      <ex:title>Guide</ex:title>
      <ex:section xml:id="intro"><ex:title>Intro &amp; aims</ex:title><sc:body><sc:para>Read <sc:inlineStyle role="emp">this</sc:inlineStyle> first.</sc:para></sc:body>
        <ex:section><ex:title>Detail</ex:title></ex:section></ex:section>
      <ex:section xml:id="end"><ex:title>End</ex:title></ex:section>
    </ex:guide></sc:item>""")
    val root = ExGuide.load(SrcFsTree(items, null).getNode("/guide.xml"))
    val gen = KdoGenerator().apply { setProperty(KdoGenerator.GENPROP_startDoer, ExStart::class.java.name); setProperty(ExStart.PROP_siteUrl, "http://example.org/site/") }
    val site = Files.createDirectories(dir.resolve("site"))
    // The same gen is reused below with only the start doer changed, so these properties carry
    // over.
    gen.generate(KdoGenContext(null, root.start!!, javaClass.classLoader), SrcFsTree(site, null).rootNode)

    val index = Files.readString(site.resolve("index.html"))
    assertTrue(index.startsWith("<!DOCTYPE html>\n<html lang=\"en\"><head><meta charset=\"UTF-8\"><title>Guide</title>"), index)
    // Section pages sit in co/: the one with xml:id intro takes that name, and the nested one
    // without an id is expected at co/section.html inside a nested ul of class otl.
    assertTrue(index.contains("<li><a href=\"co/intro.html\">Intro &amp; aims</a><ul class=\"otl\"><li><a href=\"co/section.html\">Detail</a></li></ul></li>"), index)
    val intro = Files.readString(site.resolve("co/intro.html"))
    // On its own page the intro entry is marked currPg with no href, and its child is linked as
    // section.html since both pages share the co folder.
    assertTrue(intro.contains("<li class=\"currPg\"><a class=\"currPg\">Intro &amp; aims</a><ul class=\"otl\"><li><a href=\"section.html\">Detail</a>"), intro)
    // The inline style with role emp is expected as a span whose class joins tis and the role.
    assertTrue(intro.contains("<h2>Intro &amp; aims</h2><p>Read <span class=\"tis emp\">this</span> first.</p>"), intro)
    // Exactly these three names at the site root; the set ignores the order Files.list returns.
    assertEquals(setOf("index.html", "co", "news.rss.xml"), Files.list(site).map { it.fileName.toString() }.toList().toSet())
    val rss = Files.readString(site.resolve("news.rss.xml"))
    // The description is the body's text with its inline markup dropped.
    assertTrue(rss.contains("<item><title>Intro &amp; aims</title><link>http://example.org/site/co/intro.html</link><description>Read this first.</description>"), rss)

    // A table's layout is built once per text doer.
    val table = object : TextTable<IMeta>(root.start!!, null) {
      // An empty table, with no columns or rows, under the guide's start material; only its
      // identity matters here.
      override val parent = root.start!!; override val role = ""
      override val cols = ArrayList<TextCol<out IMeta>>(); override val rows = ArrayList<TextRow<out IMeta, TextCell<out IMeta, ITextBlock>>>()
    }
    val text = DoerText<ExBody>()
    // assertSame checks identity: the second call must return the very layout object built by the
    // first.
    assertSame(text.tableLayout(table), text.tableLayout(table))

    // Entries that repeat an ancestor are cycles: no page of their own, no children.
    gen.setProperty(KdoGenerator.GENPROP_startDoer, TCycleStart::class.java.name)
    val site2 = Files.createDirectories(dir.resolve("site2"))
    gen.generate(KdoGenContext(null, root.start!!, javaClass.classLoader), SrcFsTree(site2, null).rootNode)
    // Only index.html is expected, so neither the repeated outline child nor the cyclic map
    // entries add a file.
    assertEquals(listOf("index.html"), Files.list(site2).map { it.fileName.toString() }.toList())
    // Destructuring needs at least two children and takes the folder first and the entry second,
    // as TCycleStart appended them.
    val (folder, entry) = TCycleStart.map.root.children
    // Each child's first child is expected to carry, as its cycle, the very node it repeats.
    assertEquals(listOf(folder, entry), listOf(folder.children[0].cycle, entry.children[0].cycle))

    // A class name that does not resolve makes generate throw; any Exception type passes.
    gen.setProperty(KdoGenerator.GENPROP_startDoer, "no.such.Doer")
    assertThrows(Exception::class.java) { gen.generate(KdoGenContext(null, root.start!!, javaClass.classLoader), SrcFsTree(site, null).rootNode) }
  }

  @Test
  fun itemValidationRngAndXsd(@TempDir dir: Path) {
    // ok.xml has a b child, which both schemas allow; ko.xml has a c child, which neither
    // declares.
    Files.writeString(dir.resolve("ok.xml"), "<a><b/></a>")
    Files.writeString(dir.resolve("ko.xml"), "<a><c/></a>")
    // Files.writeString returns the path it wrote, so rng is a Path for validateRng, and xsd
    // becomes a URL for validateXsd.
    val rng = Files.writeString(dir.resolve("s.rng"), """<element name="a" xmlns="http://relaxng.org/ns/structure/1.0"><zeroOrMore><element name="b"><empty/></element></zeroOrMore></element>""")
    val xsd = Files.writeString(dir.resolve("s.xsd"), """<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema"><xs:element name="a"><xs:complexType><xs:sequence><xs:element name="b" minOccurs="0"/></xs:sequence></xs:complexType></xs:element></xs:schema>""")
    val tree = SrcFsTree(dir, null)
    validateRng(tree.getNode("/ok.xml"), rng)
    validateXsd(tree.getNode("/ok.xml"), xsd.toUri().toURL())
    val e = assertThrows(XmlStructInvalidException::class.java) { validateRng(tree.getNode("/ko.xml"), rng) }
    // The message must name the schema error and the node's uri with a position in brackets.
    assertTrue(e.message!!.contains("element \"c\" not allowed") && e.message!!.contains("[/ko.xml : 1 - 8]"), e.message)
    assertThrows(XmlStructInvalidException::class.java) { validateXsd(tree.getNode("/ko.xml"), xsd.toUri().toURL()) }
  }

  @Test
  fun dynamicStartPage(@TempDir dir: Path) {
    Files.writeString(dir.resolve("guide.xml"), """<sc:item xmlns:sc="urn:velvevo:kdo" xmlns:ex="urn:velvevo:kdo:example"><ex:guide><ex:title>Guide</ex:title>
      <ex:section xml:id="intro"><ex:title>Intro</ex:title></ex:section></ex:guide></sc:item>""")
    val root = ExGuide.load(SrcFsTree(dir, null).getNode("/guide.xml"))
    val gen = KdoDynGenerator().apply { setProperty(KdoGenerator.GENPROP_startDoer, ExStart::class.java.name) }
    // The path / is served as an ISrcNode; the cast fails on any other result.
    val page = gen.getPage(KdoGenContext(null, root.start!!, javaClass.classLoader), "/", null) as ISrcNode
    // Unlike the static site, the start page is expected under co/.
    assertEquals("/co/index.html", page.srcUri)
    val html = String(page.newInputStream(false).readAllBytes())
    // Dynamic links keep the page name and add an sprf parameter that starts with the DoOutline
    // class name.
    assertTrue(html.contains("<a href=\"intro.html?sprf=eu.velvevo.kdo.organizers.DoOutline*"), html)
    // A dynamic page equals itself, so the outline can mark it as the current page.
    val dyn = DoSiteDynPage(DoSiteDynMgr(), root.start!!, ExPage(), null, null)
    assertEquals(dyn, dyn)
  }

  @Test
  fun outputToStream(@TempDir dir: Path) {
    Files.writeString(dir.resolve("a.txt"), "copied")
    val bytes = java.io.ByteArrayOutputStream()
    // use closes the writer after both writes; text through asHtml is escaped, so < becomes &lt;,
    // while the accented letters are read back as UTF-8.
    eu.velvevo.kdo.doout.DoOutToOutputStream(bytes).use { out ->
      out.asHtml(false).apply { startElt("p"); txt("été <"); endElt() }
      // The file's bytes follow the HTML as they are, with no escaping.
      out.fromSrc(SrcFsTree(dir, null).getNode("/a.txt"))
    }
    assertEquals("<p>été &lt;</p>copied", bytes.toString(Charsets.UTF_8))
  }
}
