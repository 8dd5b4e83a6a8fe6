package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoHtml

/**
 * Define a behavior to this IDoHtml out.
 * In this out you should use [.att], [.txt], [.startElt], [.endElt] as usual.
 * These calls are cached in [.sub] until one of them meets its behavior ([.onStartElt], [.onAtt] or [.onTxt]).
 *
 *
 * The call that meets the behavior calls [DoHtmlCond.ok] on [.sub], which replays the cached calls,
 * then this call and the following ones are transmitted directly to the wrapped out.
 */
open class DoHtmlIf(
    val sub: DoHtmlCond,
    /**
     * The behavior on element startElt. The stack represents the names of the currently opened elements in which this call is done.
     */
    val onStartElt: ((ancestors: List<String>, name: String) -> Boolean)? = null,
    /**
     * The behavior on element att. The stack represents the names of the currently opened elements in which this call is done.
     * The first argument is the stack of element names, on the second argument is the name of the att, the third argument is its value
     */
    val onAtt: ((ancestors: List<String>, name: String, value: CharSequence?) -> Boolean)? = null,
    /**
     * The behavior on element txt. The stack represents the names of the currently opened elements in which this call is done.
     */
    val onTxt: ((ancestors: List<String>, t: CharSequence) -> Boolean)? = null,
) : IDoHtml {
    /**
     * The stack of the names of the currently opened elements.
     */
    protected val stack = ArrayList<String>()

    override var hLevel: Int
        get() = sub.hLevel
        set(value) {
            sub.hLevel = value
        }
    override val isPolyglot: Boolean
        get() = sub.isPolyglot

    override fun close() {
        return sub.close()
    }

    override fun comment(t: CharSequence) {
        sub.comment(t)
    }

    override fun <T> inSerializer(cb: (Any) -> T?): T? = sub.inSerializer(cb)

    override fun directive(command: Any) = sub.directive(command)

    /**
     * Once sub is ok, calls skip both the stack and the behaviors; the stack only tracks elements
     * opened while caching.
     */
    override fun startElt(name: String) {
        if (sub.isOk) {
            sub.out.startElt(name)
        } else if (onStartElt?.invoke(stack, name) == true) {
            // ok() must run before the direct write so that the cached calls reach out first and
            // document order is kept.
            sub.ok()
            sub.out.startElt(name)
        } else {
            // Pushed only while caching, matching the pop in endElt, which also happens only while
            // caching.
            stack.add(name)
            sub.startElt(name)
        }
    }

    override fun endElt() {
        // Elements opened before ok() are closed directly on out; their names stay in the stack,
        // which is not read again once ok.
        if (sub.isOk) sub.out.endElt()
        else {
            // Requires an element opened through this wrapper; removeLast throws on an empty
            // stack.
            stack.removeLast()
            sub.endElt()
        }
    }

    override fun att(name: String) {
        if (sub.isOk) sub.out.att(name)
        else if (onAtt?.invoke(stack, name, null) == true) {
            sub.ok()
            sub.out.att(name)
        } else sub.att(name)
    }

    override fun att(name: String, value: CharSequence?) {
        if (sub.isOk) sub.out.att(name, value)
        else if (onAtt?.invoke(stack, name, value) == true) {
            sub.ok()
            sub.out.att(name, value)
        } else sub.att(name, value)
    }

    override fun txt(t: CharSequence) {
        if (sub.isOk) sub.out.txt(t)
        else if (onTxt?.invoke(stack, t) == true) {
            sub.ok()
            sub.out.txt(t)
        } else sub.txt(t)
    }
}
