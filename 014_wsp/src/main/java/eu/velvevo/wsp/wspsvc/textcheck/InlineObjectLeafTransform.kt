package eu.velvevo.wsp.wspsvc.textcheck

import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects
import com.velvevo.src.feature.ids.SrcFeatureIds
import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.conode.getAtt
import eu.velvevo.xml.xalan.utils.PrefixResolver
import eu.velvevo.xml.xalan.utils.PrefixResolverStatic
import eu.velvevo.xml.xpath.XPath
import eu.velvevo.xml.xpath.XPathContext
import org.w3c.dom.Document

/**
 * ITextInlineTransform transformant le texte d'un objet pour en donner une image textuelle.
 */
class InlineObjectLeafTransform : ITextInlineTransform {
  var role: String = ""
  var rootTextTagName: String = ""
  var inTextTagNs: String = "http://www.utc.fr/ics/scenari/v3/core"

  override var nextMatch: ITextInlineTransform? = null
  var xpathNs: String = ""

  protected var xpathCompiled: XPath? = null

  fun setXpath(value: String) {
    // xpathNs must be set before this call, because the prefix resolver is fixed when the
    // expression is compiled.
    val vPrefixResolver = if (xpathNs.isNotEmpty()) PrefixResolverStatic().apply { parseNsDecl(xpathNs) } else PrefixResolver.DEFAULT
    xpathCompiled = XPath.createXPath(value, null, vPrefixResolver, 0)
  }

  /** Retourne le premier transformeur capable de transformer ce node */
  override fun best(node: ICoNode): ITextInlineTransform? = if (match(node)) this else nextMatch?.best(node)

  fun match(node: ICoNode): Boolean {
    // Est-ce bien le tag exec blocktext
    if (role != node.getAtt("role")?.text ?: "") return false
    // si le parent n'est pas un node InTextTag, alors il doit être le tag parent identifié lors de la configuration
    var vParent = node.parent
    // Ancestors in the in-text namespace are skipped. The namespace is compared by reference.
    while (vParent?.ns === inTextTagNs) vParent = vParent.parent
    return vParent?.name == rootTextTagName
  }

  override fun build(tag: ICoNode, inPara: ParaComplex, builder: ParaBuilder) {
    // Any missing link in this chain makes the tag contribute no text.
    val vRefUri = tag.getAtt("sc:refUri") ?: return
    val vWspSvc = builder.svc ?: return
    val vWsp = vWspSvc.workspace ?: return
    val vParaNode = SrcFeatureIds.findNodeByCtIdOrRefUri(vWsp.findNodeByUri(""), vRefUri.text) ?: return
    val vParaDom = SrcFeatureCachedObjects.getCachedDom(vParaNode, false) ?: return
    val xPathCompiled = xpathCompiled ?: return

    // The expression runs against the root element of the referenced item's cached DOM, with a
    // fresh context on each call.
    val vResultObj = xPathCompiled.execute(XPathContext(), (vParaDom.cache as Document).documentElement) ?: return
    vResultObj.str()?.also { inPara.paraText.append(it) }
  }
}
