/*
 * Builds a SvcSpellLT from its XML declaration while the document is parsed with SAX. The root
 * element creates the service and registers it under its code attribute. Later child elements fill
 * that same service, so the root must come first.
 */
package eu.velvevo.core.service.spellcheck

import eu.velvevo.commons.util.coder.ObjectConverter
import eu.velvevo.core.service.SvcLoaderBase

import org.xml.sax.Attributes

class SvcSpellLTLoader : SvcLoaderBase() {
  val svc: SvcSpellLT
    get() = fCurrentService as SvcSpellLT

  @Throws(Exception::class)
  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    if (isRootElt) {
      fCurrentService = SvcSpellLT()
      fCurrentService.declareInUniverse(fUniverse, pAttributes.getValue("code")) //$NON-NLS-1$;
    } else if (pLocalName === "defaultConfig") {
      // Without an endPoint no default config is kept, and the service then relies on a dynamic
      // config alone. maxLength defaults to 60000 when it is absent.
      if (!pAttributes.getValue("endPoint").isNullOrEmpty()) { //$NON-NLS-1$;
        val lt = LTConf()
        lt.setEndPoint(pAttributes.getValue("endPoint")) //$NON-NLS-1$
        lt.setUserName(pAttributes.getValue("userName")) //$NON-NLS-1$
        lt.setApiKey(pAttributes.getValue("apiKey")) //$NON-NLS-1$
        lt.setDicts(pAttributes.getValue("dicts")) //$NON-NLS-1$
        lt.fMaxLength = ObjectConverter.getInt(pAttributes.getValue("maxLength"), 60000) //$NON-NLS-1$
        svc.defaultLTConf = lt
      } else {
        svc.defaultLTConf = null
      }
    } else if (pLocalName === "dynConfig") { //$NON-NLS-1$;
      // Only the path is stored here; the file itself is read in startSvc.
      svc.pathDynConf = resolveAsPath(pAttributes.getValue("filePath")) //$NON-NLS-1$
    } else {
      // Unrecognised elements are passed to the base loader; elements handled here return true.
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes)
    }
    return true
  }
}
