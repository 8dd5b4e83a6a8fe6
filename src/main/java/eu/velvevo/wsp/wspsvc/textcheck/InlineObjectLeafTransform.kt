/*
 * Replaces an inline element that points to another item with text taken from that item. build
 * resolves the sc:refUri attribute in the workspace, then appends either the string value of a
 * compiled XPath run on the item's cached DOM or a named field of the item. Instances chain
 * through nextMatch, and best returns the first one whose match accepts the node.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects
import com.velvevo.src.feature.fields.SrcFeatureFields
import com.velvevo.src.feature.ids.SrcFeatureIds
import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.conode.getAtt
import eu.velvevo.xml.xalan.utils.PrefixResolverStatic
import org.apache.xml.utils.PrefixResolver
import org.apache.xpath.XPath
import org.apache.xpath.XPathContext
import org.w3c.dom.Document

class InlineObjectLeafTransform : ITextInlineTransform {

  var role = ""

  var rootTextTagName = ""

  var inTextTagNs = "http://www.utc.fr/ics/scenari/v3/core"

  override var nextMatch: ITextInlineTransform? = null

  var xpathNs = ""

  var itField: String? = null

  protected var xpathCompiled: XPath? = null
  /**
   * xpathNs is read here to build the prefix resolver, so it must be set before this call.
   */
  fun setXpath(value: String) {
    val prs: PrefixResolver? = if (xpathNs.isNotEmpty()) {
      val prs = PrefixResolverStatic()
      prs.parseNsDecl(xpathNs)
      prs
    } else PrefixResolverStatic()
    this.xpathCompiled = XPath(value, null, prs, XPath.SELECT)
  }

  override fun best(node: ICoNode): ITextInlineTransform? =
      if (match(node)) this else nextMatch?.best(node)

  /**
   * A missing role attribute counts as "", so an empty role matches elements that have none. The
   * walk skips ancestors whose namespace is the same instance (===) as inTextTagNs. The first
   * other ancestor must be named rootTextTagName.
   */
  fun match(node: ICoNode): Boolean {
    val r = node.getAtt("role")?.text ?: ""
    return role == r && node.parent.let { var p = it; while (p != null && p.ns === inTextTagNs) p = p.parent; p }?.name == rootTextTagName
  }

  /**
   * A compiled XPath takes precedence over itField. If any step yields nothing (refUri, workspace,
   * target node, DOM or result), nothing is appended.
   */
  override fun build(tag: ICoNode, inPara: ParaComplex, builder: ParaBuilder, svc: WspSvcTextCheck) {
    val refUri = tag.getAtt("sc:refUri") ?: return
    val wsp = svc.workspace ?: return
    val srcNode = SrcFeatureIds.findNodeByCtIdOrRefUri(wsp.findNodeByUri(""), refUri.text) ?: return
    val xpathCompiled = xpathCompiled
    if (xpathCompiled != null) {
      val domHandle = SrcFeatureCachedObjects.getCachedDom(srcNode, false)
      if (domHandle != null) {
        val objValue = xpathCompiled.execute(XPathContext(), (domHandle.cache as Document).documentElement, null)
        if (objValue != null) inPara.paraText.append(objValue.str() ?: return)
      }
    } else {
      SrcFeatureFields.getField(srcNode, itField ?: return)?.also { inPara.paraText.append(it.toString()) }
    }
  }
}
