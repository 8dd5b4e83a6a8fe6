/*
 * Builds a WspSvcCounter from its XML configuration while SAX parsing. The root element creates
 * the service, and later elements configure it, so the root must come first.
 */
package eu.velvevo.wsp.wspsvc.counter

import eu.velvevo.commons.util.lang.Options
import eu.velvevo.commons.util.xml.BeanLoader
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase
import org.xml.sax.Attributes

open class WspSvcCounterLoader : WspSvcLoaderBase() {
  protected val svc get() = fSvc as WspSvcCounter
  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    if(isRootElt()) {
      // The service is named by the root element's code attribute.
      fSvc = WspSvcCounter(pAttributes.getValue("code"))
    }else when{
      pLocalName === "notify" -> {
        svc.svcWspWorkingCode = pAttributes.getValue("svcWspWorking")
        // Options.isTrue decides the flag from the attribute text.
        svc.updateWspItemTitles = Options.isTrue(pAttributes.getValue("updateWspItemTitles"))
      }
      pLocalName === "counter" -> {
        val loader = BeanLoader()
        // keeps the loader's own default context
        loader.context = loader.context
        // The BeanLoader parses this element's subtree into an object. A null result adds no
        // config, and any other result is cast to ICounterConfig.
        loader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes)
        (loader.loadedObject as ICounterConfig?)?.let{ svc.counterConfigs.add(it) }
      }
      else -> return false
    }
    return true
  }
}
