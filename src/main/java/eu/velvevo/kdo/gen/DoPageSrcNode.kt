/*
 * Presents an in-memory page as a single file node. Its URI and name come from destUri, and its
 * type and size come from the blob. It has no children, and a lookup only finds it under its own
 * URI. Reads stream out of the blob, while newOutputStream empties the blob and refreshes the
 * modification time, so each write starts from empty content.
 */
package eu.velvevo.kdo.gen

import com.velvevo.src.ISrcContent
import com.velvevo.src.ISrcNode
import com.velvevo.src.aspect.ISrcAspectDef
import eu.velvevo.commons.stream.bytes.OutputStreamBlob
import java.io.InputStream
import java.io.OutputStream

/**
 * A page made on request: a file node with no tree around it, whose content is kept in memory by
 * [blob]. Writing replaces the content.
 */
class DoPageSrcNode(val blob: OutputStreamBlob, val destUri: String) : ISrcNode {

  override fun getSrcUri(): String = destUri
  /**
   * For example, "/co/a/p.html" gives the name "p.html".
   */
  override fun getContentName(): String = destUri.substringAfterLast('/')
  override fun getContentStatus(): Int = ISrcNode.STATUS_FILE
  override fun getContentType(): String? = blob.contentType
  override fun getContentSize(): Long = blob.length
  override fun getLastModif(): Long = fLastModif
  override fun getTreeLastModif(): Long = fLastModif
  /**
   * The time is set when the node is built and again on each newOutputStream.
   */
  private var fLastModif = System.currentTimeMillis()

  override fun findNodeByUri(pUri: String): ISrcNode? = if (pUri == destUri) this else null
  override fun findContentByUri(pUri: String): ISrcContent? = findNodeByUri(pUri)
  override fun findNodeChild(pChildName: String): ISrcNode? = null
  override fun listChildrenNames(pListToAppend: MutableList<String>?, pStatusChilds: Int): MutableList<String> = pListToAppend ?: ArrayList()
  override fun listChildrenNodes(pListToAppend: MutableList<ISrcNode>?): MutableList<ISrcNode> = pListToAppend ?: ArrayList()

  override fun newInputStream(pEnsureBuffered: Boolean): InputStream = blob.newInputStream()
  override fun newOutputStream(pEnsureBuffered: Boolean): OutputStream {
    // The blob is reset before it is returned, so the bytes written replace the old content
    // instead of adding to it.
    blob.reset()
    fLastModif = System.currentTimeMillis()
    return blob
  }

  override fun createAsFolder() = throw UnsupportedOperationException("A page is a file: $destUri")
  override fun removeSrc() { blob.reset() }

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any?> getAspect(pDefinition: ISrcAspectDef<T>): T? = if (pDefinition === ISrcNode.TYPE) this as T else null
}
