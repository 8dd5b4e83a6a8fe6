package eu.velvevo.wsp.wspsvc.remotewatcher

import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.PredicateUtils
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.remotecontent.resdesc.IResDesc
import eu.velvevo.wsp.wspsvc.WspSvcBase
import org.w3c.dom.Element

/**
 * Which parts of the items point at remote resources: for an item type (its code), a tree of
 * elements (elt, by local name and, with att-role, by their "role" attribute) starting at the
 * root element, whose links are the text of a link element or an attribute (attLink). Each link
 * has a filter on the descriptor of the remote resource (hasTag, typeIn, not, and, or).
 */
open class WspSvcRemoteWatcher(pSvcCode: String) : WspSvcBase(pSvcCode) {
  /** The top-level elts by id, as declared. */
  val tempRefIdMap = HashMap<String, RWElt>()
  /** The root elt id of each item type. */
  protected val itemTypes = LinkedHashMap<String, String>()

  fun addItemType(code: String, refId: String) {
    itemTypes[code] = refId
  }

  abstract class RWNode

  /** A filter on remote resource descriptors: every condition set must hold. */
  open class RWFilter : RWNode(), IPredicate<IResDesc> {
    var hasTag: String? = null
    var tagValues: Array<String>? = null
    var typeIn: Array<String>? = null
    var not: RWFilter? = null
    var and: PredicateUtils.PredicateAnd<IResDesc>? = null
    var or: PredicateUtils.PredicateOr<IResDesc>? = null

    override fun match(desc: IResDesc): Boolean {
      hasTag?.let { key ->
        val values = desc.tags[key] ?: return false
        tagValues?.let { wanted -> if(wanted.none { it in values }) return false }
      }
      typeIn?.let { if(desc.type !in it) return false }
      not?.let { if(it.match(desc)) return false }
      and?.let { if(!it.match(desc)) return false }
      or?.let { if(!it.match(desc)) return false }
      return true
    }
  }

  class RWElt(val name: String?, val attRole: String?) : RWNode() {
    val children = ArrayList<RWNode>()
    fun add(node: RWNode) { children.add(node) }
    fun matches(e: Element) = (name == null || e.localName == name) && (attRole == null || e.getAttribute("role") == attRole)
  }

  /** The children of the top-level elt refId apply here. */
  class RWEltRef(val refId: String) : RWNode()

  /** The element's text is the URL of a remote resource. */
  class RWLink : RWFilter()

  /** The attribute name of the element is the URL of a remote resource. */
  class RWAttLink(val name: String) : RWFilter()

  /** A link found in an item: the path of its element, its attribute (null: the text), its URL and its filter. */
  class RemoteLink(val path: String, val att: String?, val url: String, val filter: RWFilter)

  /** The remote links of the content of an item of this type, in document order. */
  fun findRemoteLinks(itemTypeCode: String, root: Element): List<RemoteLink> {
    val links = ArrayList<RemoteLink>()
    val rootElt = itemTypes[itemTypeCode]?.let { tempRefIdMap[it] } ?: return links
    if(rootElt.matches(root)) walk(rootElt.children, root, "/" + root.localName, links, 0)
    return links
  }

  protected fun walk(rules: List<RWNode>, e: Element, path: String, links: MutableList<RemoteLink>, depth: Int) {
    if(depth > 64) return
    val effective = ArrayList<RWNode>()
    expand(rules, effective, 0)
    for(rule in effective) {
      when(rule) {
        is RWLink -> e.textContent.trim().takeIf { it.isNotEmpty() }?.let { links.add(RemoteLink(path, null, it, rule)) }
        is RWAttLink -> e.getAttribute(rule.name).takeIf { it.isNotEmpty() }?.let { links.add(RemoteLink(path, rule.name, it, rule)) }
        else -> {}
      }
    }
    var c = e.firstChild
    while(c != null) {
      if(c is Element) {
        for(rule in effective) {
          if(rule is RWElt && rule.matches(c)) walk(rule.children, c, path + "/" + c.localName, links, depth + 1)
        }
      }
      c = c.nextSibling
    }
  }

  /** The rules with each ref replaced by the children of the elt it names. */
  protected fun expand(rules: List<RWNode>, to: MutableList<RWNode>, depth: Int) {
    for(rule in rules) {
      if(rule is RWEltRef) {
        if(depth < 16) tempRefIdMap[rule.refId]?.let { expand(it.children, to, depth + 1) }
      } else to.add(rule)
    }
  }

  override fun newDialog(): ISvcDialog = WspSvcRemoteWatcherDialog(this)
}
