/*
 * SAX loader for the schema-check service. The root element creates the service. Each
 * "schemaHints" element names a builder class in its "class" attribute. The class is built with
 * its no-argument constructor, initialised from that element's attributes and added to the
 * service. Any other element goes to the base loader.
 */
package eu.velvevo.wsp.wspsvc.schemacheck

import eu.velvevo.commons.log.ILogMsg
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.util.lang.ClassLoading
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase

import org.xml.sax.Attributes

open class WspSvcSchemaCheckLoader: WspSvcLoaderBase() {

  @Throws(Exception::class)
  override fun  xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    if(isRootElt())
      try {
        fSvc = WspSvcSchemaCheck(WspSvcSchemaCheck.SVCCODE_schemaCheck)
      } catch(t: Exception) {
        // On failure fSvc is not set here, so later "schemaHints" elements depend on its previous
        // value.
        LogMgr.publishException(t, "Loading service '%s' failed.", ILogMsg.LogType.Error, WspSvcSchemaCheck.SVCCODE_schemaCheck)
      }
      else when (pLocalName) {
        "schemaHints" -> {
          //Instanciation depuis la classe
          @Suppress("UNCHECKED_CAST")
          val cls = ClassLoading.forName(pAttributes.getValue("class")) as Class<ISchemaHintsBuilder>
          val hintBuilder = cls.getDeclaredConstructor().newInstance()
          //Initialisation par le hintBuilder
          hintBuilder.initFromXml(svc, fDataResolver, pAttributes)
          svc.schemaHints += hintBuilder
        }
        //Délégation à la classe mère
        else -> return super.xStartElement(pUri, pLocalName, pQName, pAttributes)
      }
    // Reached for the root and for "schemaHints" elements, which both count as handled.
    return true
  }

  /**
   * Throws ClassCastException if fSvc holds something other than this service type.
   */
  protected val svc get() = fSvc as WspSvcSchemaCheck
}
