package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoXmlNs

import java.io.IOException

/**
 * Implémentation de [IDoXmlNs] qui n'écrit des données que si au moins une balise existe dedans.
 *
 * Lorsqu'un attribut est évalué, [DoXmlNsIfAnyNode] appelle [DoXmlNsCond.ok] selon la valeur du param `includeAtt`
 * @param includeAtt écrire dans [out] si un attribut a été passé dans [att]
 * @param includeTxt écrire dans [out] si du texte a été passé dans [txt]
 */
open class DoXmlNsIfAnyNode(val includeAtt: Boolean = false, val includeTxt: Boolean = true, open val sub: DoXmlNsCond) : IDoXmlNs {
    override fun ns(prefix: String, ns: String) {
        // Declarations go through sub, so they stay buffered and never cause output on their own.
        sub.ns(prefix, ns)
    }

    override fun att(name: String, value: CharSequence?) {
        // Null attribute values are dropped and never trigger the flush.
        if (value == null) return
        if (includeAtt) sub.ok()
        sub.att(name, value)
    }

    override fun startElt(name: String) {
        // Any element counts as content, so buffered events are flushed first to precede this
        // element in out.
        sub.ok()
        sub.out.startElt(name)
    }

    override fun txt(t: CharSequence) {
        // Empty text is dropped and never triggers the flush.
        if (t.isEmpty()) return
        if (includeTxt) sub.ok()
        sub.txt(t)
    }

    override fun txt(cb: (Appendable) -> Unit) {
        sub.txt(cb)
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

    override fun <T> inSerializer(cb: (Any) -> T?): T? {
        return cb(this) ?: sub.inSerializer(cb)
    }

    @Throws(IOException::class)
    override fun close() {
        sub.close()
    }
}
