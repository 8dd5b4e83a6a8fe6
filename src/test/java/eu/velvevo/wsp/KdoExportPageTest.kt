/*
 * Runs a generation whose start doer adds one export page for a workspace node, then opens the
 * archive written into the site folder. TExportPage fixes every export option: scar format,
 * workspace-tree mode, relative links, net scope, and no workspace meta or origin. The generator
 * is given TExportStart by class name and the node of /f/a.xml as the material root.
 */
package eu.velvevo.wsp

import com.velvevo.src.fs.SrcFsTree
import eu.velvevo.core.dialog.IContext
import eu.velvevo.gen.kdo.KdoGenContext
import eu.velvevo.gen.kdo.KdoGenerator
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoerStart
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.material.MaterialRoot
import eu.velvevo.wsp.kdo.page.DoerPageExportItems
import eu.velvevo.wsp.repos.IRepository
import eu.velvevo.wsp.service.export.SvcExportDialog
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The items of a page, net scope, as a .scar archive. */
class TExportPage : DoerPageExportItems<IMaterial>() {
  override fun getFormat() = SvcExportDialog.EExportFormat.scar
  override fun getIncludeWspMeta() = false
  override fun getIncludeWspOrigin() = false
  override fun getMode() = SvcExportDialog.EExportMode.wspTree
  override fun getLink() = SvcExportDialog.EExportLink.relative
  override fun getScope() = SvcExportDialog.EExportScope.net
}

class TExportStart : IDoerStart {
  override fun start(root: IMaterial, c: DoCtx) { c.siteMgr.addPage(root, c.doer<TExportPage>(), null, null) }
}

/** A generation whose page is the export of a workspace item and the items it refers to. */
class KdoExportPageTest {
  @Test
  fun exportItemsPage(@TempDir dir: Path) {
    WspTestServer("<service loader='eu.velvevo.wsp.service.export.SvcExportLoader' code='export'><repository code='repos'/></service>").use { srv ->
      srv.post("repos", "cdaction", "CreateWsp", "code", "a", "wspType", """{"wspType":{"key":"demo"}}""")
      ExportImportTest.put(srv, "a", "/f/a.xml", "<doc><r refUri='/f/b.xml'/></doc>")
      ExportImportTest.put(srv, "a", "/f/b.xml", "<doc/>")
      ExportImportTest.put(srv, "a", "/g/c.xml", "<doc/>")
      val universe = srv.fServer.universe
      // The node of /f/a.xml becomes the root of the generated material, so the page exports it
      // and what it refers to.
      val node = (universe.getService("repos") as IRepository).getWsp("a", true).findNodeByUri("/f/a.xml")
      // The start doer is set as a generator property holding its class name.
      val gen = KdoGenerator().apply { setProperty(KdoGenerator.GENPROP_startDoer, TExportStart::class.java.name) }
      val site = Files.createDirectories(dir.resolve("site"))
      // The site is written through an SrcFsTree rooted at the temp site folder, which is where
      // the archive is read from below.
      gen.generate(KdoGenContext(IContext { universe }, MaterialRoot(node, null), javaClass.classLoader), SrcFsTree(site, null).rootNode)
      // a.xml and the item it refers to; not c.xml.
      assertEquals("[f/a.xml, f/b.xml]", ExportImportTest.unzip(Files.readAllBytes(site.resolve("co/a.scar"))).keys.toString())
    }
  }
}
