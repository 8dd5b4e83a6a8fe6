package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoXml

/**
 * Elements always mark the condition met; attributes and non-empty text do so only when includeAtt
 * or includeTxt is set.
 */
open class DoXmlIfAnyNode(val includeAtt: Boolean = false, val includeTxt: Boolean = true, sub: DoXmlCond) : IDoXml {
    override fun att(name: String, value: CharSequence?) {
        if(value == null) return
        if(includeAtt) sub.ok()
        sub.att(name, value)
    }

    override fun startElt(name: String) {
        sub.ok()
        sub.out.startElt(name)
    }

    override fun txt(t: CharSequence) {
        if(t.isEmpty()) return
        if(includeTxt) sub.ok()
        sub.out.txt(t)
    }

    val sub = sub

    override fun <T> inSerializer(cb: (Any) -> T?): T? {
        // cb sees this wrapper first; sub is asked only when cb returns null.
        val res = cb(this)
        return if(res == null) sub.inSerializer(cb) else res
    }

    override fun comment(t: CharSequence) {
        sub.comment(t)
    }

    override fun endElt() {
        sub.endElt()
    }

    override fun directive(command: Any) {
        sub.directive(command)
    }

    override fun close() {
        sub.close()
    }
}
