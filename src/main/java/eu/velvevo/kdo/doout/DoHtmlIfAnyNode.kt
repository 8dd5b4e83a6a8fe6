package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoHtml

/**
 * A wrapper for an IDoHtml to be drawn only if it contains anything. As soon as an element or a non-empty text is transmitted it is shown
 */
open class DoHtmlIfAnyNode(val sub: DoHtmlCond) : IDoHtml {
    override var hLevel
        get() = sub.hLevel
        set(value) {
            sub.hLevel = value
        }
    override val isPolyglot
        get() = sub.isPolyglot

    /**
     * Attributes, comments and element ends stay cached until an element or non-empty text
     * triggers the draw.
     */
    override fun att(name: String) = sub.att(name)

    override fun att(name: String, value: CharSequence?) = sub.att(name, value)

    override fun close() = sub.close()

    override fun comment(t: CharSequence) = sub.comment(t)

    override fun endElt() = sub.endElt()

    override fun <T> inSerializer(cb: (Any) -> T?): T? = sub.inSerializer(cb)

    override fun directive(command: Any) = sub.directive(command)

    override fun startElt(name: String) {
        // Any element triggers the draw: cached calls are replayed first, then this element goes
        // straight to out.
        sub.ok()
        sub.out.startElt(name)
    }

    override fun txt(t: CharSequence) {
        // Empty text is dropped without triggering the draw, even after ok().
        if (t.isEmpty()) return
        sub.ok()
        sub.out.txt(t)
    }
}
