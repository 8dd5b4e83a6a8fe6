/*
 * Holds output events in a buffer until ok() replays them to out; after that each event goes
 * straight to out, and without ok() the buffered events never reach out.
 */
package eu.velvevo.kdo.doout

class DoJsXmlCond(val out: IDoJsXml): IDoJsXml {
  // Events are buffered until ok() flushes them to out; null once flushed.
  protected var buf : MlBuffer? = MlBuffer(16)

  override fun att(name: String, value: CharSequence?) =
      (buf ?: out).att(name, value)

  override fun txt(t: CharSequence) =
      (buf ?: out).txt(t)

  override fun comment(t: CharSequence) =
      (buf ?: out).comment(t)

  override fun startElt(name: String) =
      (buf ?: out).startElt(name)

  override fun endElt() =
      (buf ?: out).endElt()

  override fun close() =
      (buf ?: out).close()

  override fun directive(command: Any) =
      (buf ?: out).directive(command)

  override fun <T> inSerializer(cb: (Any) -> T?): T? {
    // Asks this wrapper first, then the pending buffer, then out.
    return cb(this) ?: buf?.inSerializer(cb) ?: out.inSerializer(cb)
  }

  fun ok() {
    buf?.let { it.replayAll(out); buf = null }
  }

  fun isOk() : Boolean {
    return buf == null
  }

}
