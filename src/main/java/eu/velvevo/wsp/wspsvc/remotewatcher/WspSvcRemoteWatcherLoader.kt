/*
 * Builds a WspSvcRemoteWatcher from SAX parse events on its XML description. Three stacks follow
 * the nesting: open elements, open filters and open and/or predicate lists. xStartElement creates
 * objects, attaches each to the innermost open container and pushes containers. xEndElement pops
 * them again, so start and end tags must be balanced.
 */
package eu.velvevo.wsp.wspsvc.remotewatcher

import eu.velvevo.commons.log.ILogMsg
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.util.coder.ObjectConverter
import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.PredicateUtils
import eu.velvevo.core.service.remotecontent.resdesc.IResDesc
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase
import java.util.ArrayDeque
import org.xml.sax.Attributes

class WspSvcRemoteWatcherLoader : WspSvcLoaderBase() {
  /**
   * The last entry is the innermost open elt, and child nodes are added to it via peekLast.
   */
  protected var fStackElts = ArrayDeque<WspSvcRemoteWatcher.RWElt>()
  /**
   * Link, attLink, not and filter push here; hasTag and typeIn only set fields on the last entry.
   */
  protected var fStackFilters = ArrayDeque<WspSvcRemoteWatcher.RWFilter>()
  /**
   * Each entry is the child list of an open and or or, and nested filter tags are appended to the
   * last one.
   */
  protected var fStackAndOrFilters = ArrayDeque<ArrayList<IPredicate<IResDesc>>>()

  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    var vResult = true
    // The root tag creates the service; a failure is logged and parsing goes on.
    if (isRootElt) {
      try {
        fSvc = WspSvcRemoteWatcher("remoteWatcher")
      } catch (e: Exception) {
        LogMgr.publishException(e, "Loading service '%s' failed.", ILogMsg.LogType.Error, "remoteWatcher")
      }
    } else if (pLocalName === TAG_ITEMTYPE) {
      svc.addItemType(pAttributes.getValue(ATT_CODE), pAttributes.getValue(ATT_REFID))
    } else if (pLocalName === TAG_ELT) {
      val vTag = WspSvcRemoteWatcher.RWElt(pAttributes.getValue(ATT_NAME), pAttributes.getValue(ATT_ROLE))
      // A top-level elt is registered in tempRefIdMap under its id, and a nested one becomes a
      // child of its parent; both are then pushed.
      if (fStackElts.isEmpty()) {
        svc.tempRefIdMap[pAttributes.getValue(ATT_ID)] = vTag
      } else {
        fStackElts.peekLast().add(vTag)
      }
      fStackElts.add(vTag)
    } else if (pLocalName === TAG_REF) {
      // A ref is never pushed, so it cannot hold children, and its end tag pops nothing.
      fStackElts.peekLast().add(WspSvcRemoteWatcher.RWEltRef(pAttributes.getValue(ATT_REFID)))
    } else if (pLocalName === TAG_LINK) {
      val vLink = WspSvcRemoteWatcher.RWLink()
      fStackElts.peekLast().add(vLink)
      fStackFilters.add(vLink)
    } else if (pLocalName === TAG_ATTLINK) {
      val vAttLink = WspSvcRemoteWatcher.RWAttLink(pAttributes.getValue(ATT_NAME))
      fStackElts.peekLast().add(vAttLink)
      fStackFilters.add(vAttLink)
    } else if (pLocalName === TAG_HASTAG) {
      val vFilter = fStackFilters.last
      vFilter.hasTag = pAttributes.getValue(ATT_KEY)
      val vValues = pAttributes.getValue(ATT_VALUES)
      // If values is missing or empty, tagValues keeps its previous value.
      if (!vValues.isNullOrEmpty()) {
        vFilter.tagValues = ObjectConverter.getStringList(vValues)
      }
    } else if (pLocalName === TAG_TYPEIN) {
      fStackFilters.last.typeIn = ObjectConverter.getStringList(pAttributes.getValue(ATT_VALUES))
    } else if (pLocalName === TAG_NOT) {
      val vFilter = WspSvcRemoteWatcher.RWFilter()
      // The new filter becomes the negation of the enclosing filter and is pushed so the tags
      // inside fill it.
      fStackFilters.last.not = vFilter
      fStackFilters.add(vFilter)
    } else if (pLocalName === TAG_AND) {
      // For example, an and tag containing two filter tags gives a PredicateAnd with two RWFilter
      // entries.
      val vAnd = PredicateUtils.PredicateAnd<IResDesc>()
      fStackFilters.last.and = vAnd
      fStackAndOrFilters.add(vAnd)
    } else if (pLocalName === TAG_OR) {
      val vOr = PredicateUtils.PredicateOr<IResDesc>()
      fStackFilters.last.or = vOr
      fStackAndOrFilters.add(vOr)
    } else if (pLocalName === TAG_FILTER) {
      val vFilter = WspSvcRemoteWatcher.RWFilter()
      // This needs an enclosing and or or tag; with an empty stack, last throws
      // NoSuchElementException.
      fStackAndOrFilters.last.add(vFilter)
      fStackFilters.add(vFilter)
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes)
    }
    return vResult
  }

  override fun xEndElement(pNamespaceURI: String, pLocalName: String, pQName: String) {
    when {
      pLocalName === TAG_ELT -> fStackElts.removeLast()
      // Only the tags that pushed at start pop here; other tags need no end handling.
      pLocalName === TAG_LINK || pLocalName === TAG_ATTLINK || pLocalName === TAG_NOT || pLocalName === TAG_FILTER -> fStackFilters.removeLast()
      pLocalName === TAG_AND || pLocalName === TAG_OR -> fStackAndOrFilters.removeLast()
    }
  }

  /**
   * The cast throws if fSvc holds another service type.
   */
  protected val svc: WspSvcRemoteWatcher
    get() = fSvc as WspSvcRemoteWatcher

  companion object {
    const val TAG_MAP = "map"
    const val TAG_ITEMTYPE = "itemType"
    const val ATT_CODE = "code"
    const val TAG_REGISTRY = "registry"
    const val TAG_ELT = "elt"
    const val ATT_ID = "id"
    const val ATT_REFID = "refId"
    const val ATT_NAME = "name"
    const val ATT_ROLE = "att-role"
    const val TAG_REF = "ref"
    const val TAG_LINK = "link"
    const val TAG_ATTLINK = "attLink"

    const val TAG_NOT = "not"
    const val TAG_AND = "and"
    const val TAG_OR = "or"
    const val TAG_FILTER = "filter"

    const val TAG_HASTAG = "hasTag"
    const val TAG_TYPEIN = "typeIn"

    const val ATT_KEY = "key"
    const val ATT_VALUES = "values"
  }
}
