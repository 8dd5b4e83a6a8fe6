package eu.velvevo.wsp.wspsvc.gen

import com.velvevo.m.bdp.facet.Facet
import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.m.bdp.module.rename.IHModuleRename
import com.velvevo.src.aspect.ISrcAspectDef
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.gen.kdo.KdoGenerator
import eu.velvevo.kdo.material.MATERIALROOT_ASPECT_TYPE
import eu.velvevo.wsp.item.IItemProblem
import eu.velvevo.wsp.item.impl.ItemTypeXml
import eu.velvevo.wsp.module.gen.ModuleGen
import eu.velvevo.wsp.objecttype.IObjectType
import eu.velvevo.wsp.wspsvc.WspSvcBase

/**
 * The generators of a workspace: each `module` declared for its type becomes a [ModuleGen] of this
 * workspace (the service stands as the object type the modules belong to). Reached by HTTP at
 * `/s/<code>?param=<workspace code>` (see [WspSvcGenDialog]): "Generate" writes the static site of
 * an item under [destFolder]/<generator code>, "Page" serves one page of a dynamic generator.
 */
open class WspSvcGen(pSvcCode: String) : WspSvcBase(pSvcCode), IObjectType.IObjectTypeInternal {
  /** A module as declared: code (gen_xxx), generator class, permission, publication files and generator properties. */
  class ModuleDef(val code: String, val classGen: String?, val perm: String?, val publishFiles: String?, val props: Map<String, String>)

  var moduleDefs = mutableListOf<ModuleDef>()
  var destFolder = "/_gen"
  /** The modules of this workspace, built when first asked. */
  protected var modules: Map<String, ModuleGen>? = null
  val problems = mutableListOf<IItemProblem>()

  /** Declares the loader of a model (a class whose companion is the [ICachedObjectAspect] building its material root). */
  fun setMaterialLoader(pClass: String) {
    val vLoader = Class.forName(pClass).getField("Companion").get(null) as ICachedObjectAspect
    @Suppress("UNCHECKED_CAST")
    ItemTypeXml.SINGLETON.setObjectAspect(MATERIALROOT_ASPECT_TYPE as ISrcAspectDef<ICachedObjectAspect>, vLoader)
  }

  @Synchronized
  fun getModule(pGenCode: String): ModuleGen? {
    if (modules == null) {
      modules = moduleDefs.associate { def ->
        val vModule = ModuleGen(this, def.code, null)
        vModule.xSetClassGenerator(def.classGen, def.perm)
        vModule.xSetPublishFiles(def.publishFiles ?: "")
        vModule.wLinkModules()
        (vModule.generatorCode ?: def.code) to vModule
      }
    }
    return modules!![pGenCode]
  }

  /** The generator properties of a module, set on each generator it hands out. */
  fun propsOf(pGenCode: String): Map<String, String> = moduleDefs.firstOrNull { it.code == ModuleGen.MODULE_CODE_PREFIX + pGenCode }?.props ?: emptyMap()

  fun applyProps(pGenCode: String, pGen: Any) {
    if (pGen is KdoGenerator) propsOf(pGenCode).forEach { (k, v) -> pGen.setProperty(k, v) }
  }

  override fun getWorkspace(): IHWorkspace = fWsp

  override fun addCompilProblem(pProblem: IItemProblem) {
    problems.add(pProblem)
    LogMgr.publishException("Workspace generator: " + pProblem.problemMessage)
  }

  override fun getModuleRename(): IHModuleRename? = null

  override fun getFacet(pCdModule: String?): Facet? = null

  override fun newDialog(): ISvcDialog = WspSvcGenDialog(this)
}
