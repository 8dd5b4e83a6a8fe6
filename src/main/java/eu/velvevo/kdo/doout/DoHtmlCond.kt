package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoHtml

/**
 * A IDoHtml out used to wrap an IDoHtml out and to cache its calls
 * [.isOk] indicates if the IDoHtml instance is bypassed or if the calls
 * are cached in this instance. In this case [.ok] replays the out.
 *
 *
 * Cache the calls of an IDoHtml out for cases when you are not sur to want to
 * draw the content in the html.
 *
 *
 * As soon as [.ok] is called (once) the behaviors are bypassed to the out.
 */
open class DoHtmlCond(val out: IDoHtml) : IDoHtml {
    /**
     * The IDoHtml buffer used to cache content, wait for [.ok] to be called before replaying to the out.
     */
    protected var buf: MlBuffer? = MlBuffer(16, out.hLevel, out.isPolyglot)

    /**
     * Indicates if the IDoHtml instance is bypassed or if the calls are cached in this instance. In this case [.ok] replays the out.
     */
    val isOk: Boolean get() = buf == null

    /**
     * Indicates when the buffer calls are bypassed to the out. The buffer cache is replayed (once) to the out and then empty
     * and all behaviors are forwarded to the out.
     */
    fun ok() {
        // The replay happens only once: clearing buf afterwards makes isOk true and sends every
        // later call straight to out.
        buf?.let { currentBuf ->
            currentBuf.replayAll(out)
            buf = null
        }
    }

    /**
     * While buf exists every call is cached in it; after ok() the same call reaches out directly,
     * after the replayed calls.
     */
    override fun att(name: String, value: CharSequence?) {
        (buf ?: out).att(name, value)
    }

    override fun att(name: String) {
        (buf ?: out).att(name)
    }

    override fun txt(t: CharSequence) {
        (buf ?: out).txt(t)
    }

    override fun comment(t: CharSequence) {
        (buf ?: out).comment(t)
    }

    override fun startElt(name: String) {
        (buf ?: out).startElt(name)
    }

    override fun endElt() {
        (buf ?: out).endElt()
    }

    override fun directive(command: Any) {
        (buf ?: out).directive(command)
    }

    override fun <T> inSerializer(cb: (Any) -> T?): T? = cb(this) ?: (buf ?: out).inSerializer(cb)

    override var hLevel: Int
        get() {
            // Before ok(), a level set here is stored in the buffer, not in out.
            return (buf ?: out).hLevel
        }
        set(value) {
            (buf ?: out).hLevel = value
        }

    override val isPolyglot: Boolean
        get() {
            return (buf ?: out).isPolyglot
        }

    /**
     * Closing before ok() closes only the buffer; out itself is not closed in that case.
     */
    override fun close() {
        (buf ?: out).close()
    }

}
