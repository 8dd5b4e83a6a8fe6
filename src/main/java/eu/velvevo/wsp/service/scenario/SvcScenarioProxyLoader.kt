package eu.velvevo.wsp.service.scenario

import eu.velvevo.core.service.SvcLoaderBase
import org.xml.sax.Attributes

/**
 * `<service loader="…SvcScenarioProxyLoader" code="…" targetUniverseCd="chain" targetSvcCd="scenario"/>`:
 * a scenario service answering for the scenario service of a sibling universe.
 */
open class SvcScenarioProxyLoader : SvcLoaderBase() {
    override fun xStartElement(pUri: String, pLocalName: String, pQName: String, atts: Attributes): Boolean {
        if (!isRootElt) return super.xStartElement(pUri, pLocalName, pQName, atts)
        fCurrentService = SvcScenarioProxy().apply {
            atts.getValue("targetUniverseCd")?.let { targetUniverseCd = it }
            atts.getValue("targetSvcCd")?.let { targetSvcCd = it }
            declareInUniverse(fUniverse, atts.getValue("code"))
        }
        return true
    }
}
