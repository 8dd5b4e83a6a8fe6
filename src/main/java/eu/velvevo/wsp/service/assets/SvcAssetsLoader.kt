/*
 * Builds an SvcAssets service from an XML configuration read element by element, and registers it
 * in the universe under "assets" as soon as the root element is seen. The "dirRoot" and
 * "rootAccess" elements then fill its directory path and root URL, and every other element goes to
 * the base loader.
 */
package eu.velvevo.wsp.service.assets

import eu.velvevo.commons.util.lang.Options
import eu.velvevo.core.service.SvcLoaderBase
import org.xml.sax.Attributes

class SvcAssetsLoader : SvcLoaderBase() {

  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    when {
      isRootElt -> {
        fCurrentService = SvcAssets()
        (fCurrentService as SvcAssets).withLang = !Options.isFalse(pAttributes.getValue("withLang"))
        fCurrentService.declareInUniverse(fUniverse, "assets")
      }
      pLocalName === "dirRoot" -> {
        (fCurrentService as SvcAssets).dirRoot = resolveAsPath(pAttributes.getValue("path"))
      }
      pLocalName === "rootAccess" -> {
        (fCurrentService as SvcAssets).urlRoot = replaceSystemProps(pAttributes.getValue("url"))
      }
      else -> return super.xStartElement(pUri, pLocalName, pQName, pAttributes)
    }
    return true
  }
}
