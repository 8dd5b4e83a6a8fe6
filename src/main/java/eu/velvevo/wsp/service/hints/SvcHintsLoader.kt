/*
 * Reads a hints service declaration from XML. The root element creates a SvcHints and declares it
 * in fUniverse under its code attribute. Nested elements are handled by the base workspace loader.
 */
package eu.velvevo.wsp.service.hints

import eu.velvevo.core.service.SvcBase
import eu.velvevo.wsp.service.SvcWspBaseLoader

import org.xml.sax.Attributes

class SvcHintsLoader : SvcWspBaseLoader() {
  @Throws(Exception::class)
  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    var vResult = true

    if (isRootElt()) {
      fCurrentService = SvcHints()
      fCurrentService!!.declareInUniverse(fUniverse, pAttributes.getValue("code"))
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes)
    }

    return vResult
  }
}
