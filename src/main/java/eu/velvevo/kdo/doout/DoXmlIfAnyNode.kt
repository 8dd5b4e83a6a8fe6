package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoXml

import java.io.IOException

/**
 * Implémentation de [IDoXml] qui n'écrit des données que si au moins une balise existe dedans.
 *
 * Lorsqu'un attribut est évalué, [DoXmlIfAnyNode] appelle [DoXmlCond.ok] selon la valeur du param `includeAtt`
 * @param includeAtt écrire dans [out] si un attribut a été passé dans [att]
 * @param includeTxt écrire dans [out] si du texte a été passé dans [txt]
 */
open class DoXmlIfAnyNode(val includeAtt: Boolean = false, val includeTxt: Boolean = true, val sub: DoXmlCond) : IDoXml {
    override fun att(name: String, value: CharSequence?) {
        // Null attribute values are dropped and never trigger the flush.
        if (value == null) return
        if (includeAtt) sub.ok()
        sub.att(name, value)
    }

    /**
     * Any element counts as content, so buffered events are flushed first to precede this element
     * in out.
     */
    override fun startElt(name: String) {
        sub.ok()
        sub.out.startElt(name)
    }

    override fun txt(t: CharSequence) {
        // Empty text is dropped and never triggers the flush.
        if (t.isEmpty()) return
        if (includeTxt) sub.ok()
        sub.txt(t)
    }

    /**
     * Callback text stays in sub's buffer until something else triggers the flush.
     */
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
