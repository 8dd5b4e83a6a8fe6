/*
 * Commits a DoJsXmlCond once real content appears: non-empty text or a new element flushes its
 * buffer and goes to the underlying output, while other events stay buffered until then.
 */
package eu.velvevo.kdo.doout

class DoJsXmlIfAnyNode(val sub: DoJsXmlCond): IDoJsXml {

  override fun att(name: String, value: CharSequence?) = sub.att(name, value)

  override fun txt(cb: Appendable.() -> Unit) = sub.txt(cb)

  override fun txt(t: CharSequence) {
    // Empty text neither commits nor writes anything.
    if (t.isNotEmpty()) {
      sub.ok()
      sub.out.txt(t);
    }
  }

  override fun comment(t: CharSequence) = sub.comment(t)

  override fun startElt(name: String) {
    sub.ok()
    sub.out.startElt(name)
  }

  override fun endElt() = sub.endElt()

  override fun close() = sub.close()

  override fun directive(command: Any) = sub.directive(command)

  override fun <T> inSerializer(cb: (Any) -> T?): T? {
    return cb(this) ?: sub.inSerializer(cb)
  }
}
