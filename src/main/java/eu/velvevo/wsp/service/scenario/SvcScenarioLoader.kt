/*
 * Builds a SvcScenario from XML through SAX callbacks. The root element creates the service,
 * registers it in the universe under its "code" attribute and sets wsExecFrameCd. The
 * persistStates, wsp and gen child elements then copy their attributes onto that same instance.
 * Any other element goes to the base loader.
 */
package eu.velvevo.wsp.service.scenario

import eu.velvevo.wsp.service.SvcWspBaseLoader
import org.xml.sax.Attributes

open class SvcScenarioLoader : SvcWspBaseLoader() {
    /**
     * Casts the service that the root element created, so it can only be read once the root
     * element has been handled.
     */
    val svc: SvcScenario
        get() = fCurrentService as SvcScenario

    override fun xStartElement(pUri: String, pLocalName: String, pQName: String, atts: Attributes): Boolean {
        if(isRootElt) {
            fCurrentService = SvcScenario().apply {
                declareInUniverse(fUniverse, atts.getValue("code"))
                wsExecFrameCd = atts.getValue("wsExecFrameCd")
            }
        } else when {
            // Element names are compared by reference (interned by the SAX parser).
            pLocalName === "persistStates" -> atts.getValue("path")?.let { svc.persistStatesPath = resolveAsPath(it) }
            pLocalName === "wsp" -> {
                atts.getValue("wspTypeKey")?.let{ svc.wspTypeKey = it }
                atts.getValue("titleWsp")?.let{ svc.titleWsp = it }
                atts.getValue("titleDrfWsp")?.let{ svc.titleDrfWsp = it }
                atts.getValue("reposSvcCd")?.let{ svc.reposSvcCd = it }
                atts.getValue("aliasWspCd")?.let{ svc.aliasWspCd = it }
                atts.getValue("aliasDrfWspCd")?.let{ svc.aliasDrfWspCd = it }
                atts.getValue("initContent")?.let{ svc.initWspContent = resolveAsPath(it) }
            }
            pLocalName === "gen" -> {
                atts.getValue("wspRootItemUri")?.let{ svc.wspRootItemUri = it }
                atts.getValue("startDoer")?.let{ svc.startDoer = it }
                atts.getValue("account")?.let{ svc.account = it }
            }
            else -> return super.xStartElement(pUri, pLocalName, pQName, atts)
        }
        // True marks the element as handled here. Other elements return the base loader's own
        // result.
        return true
    }
}
