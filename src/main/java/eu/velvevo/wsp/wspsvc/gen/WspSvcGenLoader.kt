/*
 * Builds a WspSvcGen from the SAX events of its configuration. The root element creates the
 * service with its destination folder and material loader. Each module element adds a module
 * definition, whose properties come from the property elements that follow it.
 */
package eu.velvevo.wsp.wspsvc.gen

import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase
import org.xml.sax.Attributes

/**
 * `<wspSvc loader="…WspSvcGenLoader" code="gen" dest="/_gen" materialLoader="FQCN">`
 * `<module code="gen_xxx" class="FQCN of the generator" perm="…" publishFiles="…"><property name="…" value="…"/></module></wspSvc>`
 */
open class WspSvcGenLoader : WspSvcLoaderBase() {
  protected val svc get() = fSvc as WspSvcGen
  protected var props: MutableMap<String, String>? = null

  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    if (isRootElt()) {
      fSvc = WspSvcGen(pAttributes.getValue("code"))
      pAttributes.getValue("dest")?.let { svc.destFolder = it }
      pAttributes.getValue("materialLoader")?.let { svc.setMaterialLoader(it) }
    } else when (pLocalName) {
      "module" -> {
        // The ModuleDef keeps this same map, so the property elements that follow fill it after
        // the def has been added.
        props = LinkedHashMap()
        svc.moduleDefs.add(WspSvcGen.ModuleDef(pAttributes.getValue("code"), pAttributes.getValue("class"), pAttributes.getValue("perm"), pAttributes.getValue("publishFiles"), props!!))
      }
      "property" -> props!![pAttributes.getValue("name")] = pAttributes.getValue("value")
      else -> return false
    }
    return true
  }
}
