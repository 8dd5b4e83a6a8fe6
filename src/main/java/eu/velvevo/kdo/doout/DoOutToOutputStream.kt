package eu.velvevo.kdo.doout

import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.streams.SrcFeatureStreams
import java.io.OutputStream

/**
 * Match Kdo on OutputStream
 */

class DoOutToOutputStream(private var outputStream: OutputStream) : DoOutBase() {

  override fun asBinary(): OutputStream {
    return outputStream
  }

  /**
   * Copies the content of a file node; a folder writes nothing.
   */
  override fun fromSrc(from: ISrcNode) {
    SrcFeatureStreams.wrapSrcAsBlob(from).writeIn(outputStream)
  }

  /**
   * Closing also closes the stream given to the constructor.
   */
  override fun close() {
    outputStream.close()
  }

}
