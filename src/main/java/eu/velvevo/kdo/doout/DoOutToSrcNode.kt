/*
 * Writes output into a source node through one lazily opened stream that is reused until close(),
 * after which the next asBinary() opens a new one.
 */
package eu.velvevo.kdo.doout

import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove
import eu.velvevo.kdo.doer.IDoOutToSrcNode
import java.io.OutputStream

class DoOutToSrcNode(       val srcNode: ISrcNode): DoOutBase(), IDoOutToSrcNode {
  private  var outputStream : OutputStream? = null

  override fun asSrcNode() : ISrcNode {
    return srcNode;
  }

  override fun closeAndGetSrcNode(): ISrcNode {
    close()
    return srcNode
  }

  override fun asBinary(): OutputStream {
    return outputStream ?: srcNode.newOutputStream(true).also { outputStream = it }
  }

  override fun fromSrc(from: ISrcNode) {
    // Content already present is removed before the copy.
    if (srcNode.contentStatus != ISrcNode.STATUS_NULL) srcNode.removeSrc()
    SrcFeatureCopyMove.copyTo(from, srcNode)
  }

  override fun close() {
    outputStream?.let { it.close(); outputStream = null }
  }

}
