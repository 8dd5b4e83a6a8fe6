package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoXmlNs

import java.io.IOException

/**
 * Implémentation de [IDoXmlNs] qui accumule les events dans un buffer.
 * Lorsque la méthode [ok] est appelée, on commence directement à écrire dans [out]
 */
open class DoXmlNsCond(open val out: IDoXmlNs) : IDoXmlNs {
    /** buffer accumulant les events jusqu'à ce que [ok] soit appelé [ok] */
    protected var buf: MlBuffer? = MlBuffer(16)

    /** Signale que l'on a assez d'info pour commencer à écrire dans [out].
     * Les events bufferisés sont alors tous envoyés dans [out] et les events suivants y seront envoyés directement. */
    open fun ok() {
        // Replays first, then drops the buffer so later events go straight to out. A second call
        // does nothing.
        buf?.let { it.replayAll(out); this.buf = null }
    }

    /**
     * Once true, it stays true, because nothing recreates the buffer.
     */
    fun isOk() = buf == null

    /**
     * Namespace declarations are held in the buffer like any other event until ok() is called.
     */
    override fun ns(prefix: String, ns: String) {
        (buf ?: out).ns(prefix, ns)
    }

    override fun att(name: String, value: CharSequence?) {
        (buf ?: out).att(name, value)
    }

    override fun startElt(name: String) {
        (buf ?: out).startElt(name)
    }

    override fun txt(t: CharSequence) {
        (buf ?: out).txt(t)
    }

    override fun comment(t: CharSequence) {
        (buf ?: out).comment(t)
    }

    override fun endElt() {
        (buf ?: out).endElt()
    }

    override fun directive(command: Any) {
        (buf ?: out).directive(command)
    }

    override fun <T> inSerializer(cb: (Any) -> T?): T? {
        // Asks this object first, then the buffer while events are still held, then out.
        return cb(this) ?: buf?.inSerializer(cb) ?: out.inSerializer(cb)
    }

    @Throws(IOException::class)
    override fun close() {
        (buf ?: out).close()
    }
}
