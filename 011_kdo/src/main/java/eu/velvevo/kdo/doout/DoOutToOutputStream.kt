package eu.velvevo.kdo.doout

import com.velvevo.src.ISrcContent
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.streams.SrcFeatureStreams
import java.io.OutputStream

/**
 * Match Kdo on OutputStream
 */

class DoOutToOutputStream(private var ouputStream: OutputStream) : DoOutBase() {

  override fun asBinary(): OutputStream {
    return ouputStream
  }

  /**
   * The source node must be an ISrcContent, or the cast throws.
   */
  override fun fromSrc(from: ISrcNode) {
    SrcFeatureStreams.writeTo(from as ISrcContent, ouputStream, false)
  }

  /**
   * Closing also closes the stream given to the constructor.
   */
  override fun close() {
    ouputStream.close()
  }

}
