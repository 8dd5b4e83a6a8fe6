/*
 * Holds the scenario being built: typed props, persisted state values and UI data nodes by key.
 * Each helper runs a callback that writes JSON or JavaScript as UTF-8 into an in-memory buffer. It
 * then wraps those bytes, tagged with their MIME type, in a source node stored under the key.
 */
package eu.velvevo.wsp.service.scenario

import com.velvevo.src.ISrcNode
import com.velvevo.src.helpers.util.SrcNodeFromBlob
import eu.velvevo.commons.stream.Utf8Writer
import eu.velvevo.commons.stream.bytes.BlobBytes
import eu.velvevo.kdo.doer.IDoJs
import eu.velvevo.kdo.doer.IDoJson
import eu.velvevo.kdo.doout.DoJsToAppendable
import eu.velvevo.kdo.doout.DoJsonToAppendable
import eu.velvevo.kdo.util.DoProps
import java.io.ByteArrayOutputStream

class MutableScenario : IFrozenScenario {
  //props
  override val props = DoProps()
  /**
   * The value stored under c is cast to P without a check.
   */
  override fun <P> getProp(c: Class<P>): P? = props.get(c) as P?

  //state
  override val persistStates = HashMap<String, Any>()

  //Uds
  override val uiDatas = HashMap<String, ISrcNode>()
  /**
   * buffSize is only the initial buffer size. The output is UTF-8 JSON, stamped with the current
   * time, and replaces any entry under key.
   */
  fun jsonToUiData(key: String, buffSize:Int = 64, cb: IDoJson.()->Unit) {
    uiDatas[key] = ByteArrayOutputStream(buffSize).let { os->
      cb(DoJsonToAppendable(Utf8Writer(os)))
      SrcNodeFromBlob(BlobBytes(os.toByteArray(), "application/json"), System.currentTimeMillis())
    }
  }
  /**
   * Like jsonToUiData, but the bytes are tagged application/javascript.
   */
  fun jsToUiData(key: String, buffSize: Int = 64, cb: IDoJs.() -> Unit) {
    uiDatas[key] = ByteArrayOutputStream(buffSize).let { os->
      cb(DoJsToAppendable(Utf8Writer(os)))
      SrcNodeFromBlob(BlobBytes(os.toByteArray(), "application/javascript"), System.currentTimeMillis())
    }
  }
}
