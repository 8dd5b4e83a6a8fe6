/*
 * Adds an emptyElt hint, with the element name as its parameter, for each empty element whose name
 * is listed in the tags attribute. The nodes are walked in document order from the scope's start
 * node onward.
 */
package eu.velvevo.wsp.wspsvc.schemacheck

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.m.co.donnee.IDataResolver
import com.velvevo.src.ISrcNode
import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.util.xml.IFragmentSaxHandler
import eu.velvevo.core.hint.IHint
import eu.velvevo.wsp.service.hints.HintsScope
import org.xml.sax.Attributes

/**
 * A schema-hints builder (<schemaHints class="…EmptyEltSchemaHints" tags="p section"/>): an
 * "emptyElt" hint on each empty element named in "tags".
 */
class EmptyEltSchemaHints : ISchemaHintsBuilder {
  var tags: List<String> = emptyList()

  override fun initFromXml(masterSvc: WspSvcSchemaCheck, dataResolver: IDataResolver, atts: Attributes): IFragmentSaxHandler? {
    // Split on single spaces, so "p section" gives [p, section].
    tags = atts.getValue("tags").split(' ')
    return null
  }

  override fun buildAllHints(wsp: IHWorkspace, item: ISrcNode, scope: HintsScope, addHint: (IHint) -> IHint) {
    var n = scope.from
    while (n != null) {
      // Empty means no first child, so any child node, text included, prevents the hint.
      if (n.type == ICoNode.ECoNodeType.element && n.name in tags && n.firstCh == null) addHint(EltSchemaHint(n, "emptyElt", "Empty element", mapOf("name" to n.name!!)))
      n = n.gotoNextCoNode()
    }
  }
}
