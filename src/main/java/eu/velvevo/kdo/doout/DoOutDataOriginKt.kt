package eu.velvevo.kdo.doout

import com.velvevo.src.feature.ids.SrcFeatureIds

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.kdo.doer.IDoOut
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.material.realOffsetWithoutWhitespaces

/**
 * Add an attribute containing the path denoting the data origin. This attribute is only created for dynamic generators.
 *
 * @param m document or markup
 */
fun IDoHtml.addDataOrigin(m: IMaterial) {
  // Only materials with a node get an origin, and only when a DoOutDataOrigin sits in the
  // serializer chain; otherwise nothing is written.
  m.node?.let {
    val doOutDataOrigin: DoOutDataOrigin? = inSerializer { it as? DoOutDataOrigin }
    doOutDataOrigin?.addDataOrigin(m)
  }
}


/**
 *  If we are in dynamic mode, return a proxy to the html document which is able to insert "a origin" att
 */
fun IDoOut.asHtmlDocWithDataOrigin(c: DoCtx, polyglot: Boolean = true, indent: Boolean = false): IDoHtml {
  return if (c.generator.isDynGen) DoOutDataOrigin(asHtmlDoc(polyglot, indent)) else asHtmlDoc(polyglot, indent)
}

/**
 *  If we are in dynamic mode, return a proxy to the html document which is able to insert "the origin" att
 */
fun IDoOut.asHtmlWithDataOrigin(c: DoCtx, polyglot: Boolean = true, indent: Boolean = false): IDoHtml {
  return if (c.generator.isDynGen) DoOutDataOrigin(asHtml(polyglot, indent)) else asHtml(polyglot, indent)
}


/**
 * Returns the data origin attribute value of the material. The path is composed of the path of the src feature,
 * the file last modif and then the successive offsets from the root of the document to the material
 *
 * @param relativeTo Optional path/uri relative to which to compute the path
 */
fun IMaterial.dataOrigin(relativeTo: String?): String? {
  // Format is "@<refUri>?<treeLastModif>#<offsets>", e.g. "@/a/b.xml?1700#0/2/5" for a material
  // two levels below the root.
  val refUri: String = SrcFeatureIds.getRefUri(root.srcNode)
  val sb = StringBuilder(refUri.length + 32)
  sb.append('@')
  sb.append(refUri)
  sb.append('?')
  sb.append(root.srcNode.treeLastModif)


  appendPathNode(sb, this)

  return when {
    // When relativeTo matches but is not followed by '/', the result is null; when it does not
    // match at all, the full path is returned. Since the path starts with '@', relativeTo must too
    // in order to match.
    relativeTo != null && sb.startsWith(relativeTo) -> if (sb.length > relativeTo.length && sb[relativeTo.length] == '/') sb.substring(relativeTo.length + 1) else null
    else -> sb.toString()
  }
}

/**
 * Recurses to the root first so offsets read root to leaf; the root gets '#', every level below it
 * gets '/'.
 */
private fun appendPathNode(sb: StringBuilder, m: IMaterial) {
  val p = m.parent
  if (p != null) {
    appendPathNode(sb, p)
    sb.append('/')
  } else {
    sb.append('#')
  }
  sb.append(m.realOffsetWithoutWhitespaces)
}
