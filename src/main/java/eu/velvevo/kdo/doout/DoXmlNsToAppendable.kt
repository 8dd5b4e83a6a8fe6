package eu.velvevo.kdo.doout

import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.kdo.doer.IDoXmlNs

/**
 * Implémentation de [IDoXmlNs] délégant vers un [Appendable]
 * Pas d'indentation (le XML résultant forme une unique ligne)
 */
open class DoXmlNsToAppendable<O : Appendable>(out: O, attributesControler: IXmlEltAttributesControler = IXmlEltAttributesControler.STREAM) : DoXmlToAppendable<O>(out, attributesControler), IDoXmlNs {
    /**
     * Pile des namespaces déclarés : une entrée (chaînée) par balise ouverte, null si la balise n'en déclare aucun.
     */
    private val nsStack = ArrayList<NsEntry?>()

    override fun startElt(name: String) {
        super.startElt(name)
        // One slot per open element, popped in endElt. ns() fills the last slot.
        nsStack.add(null)
    }

    override fun inElt() {
        if (eltStarted) {
            // Declarations go after the attributes and before the '>' that closes the start tag.
            writeNs()
            eltStarted = false
            out.append('>')
        }
    }

    override fun endElt() {
        // A still-open start tag means an empty element, so its declarations must be written
        // before super.endElt() finishes it.
        if (eltStarted) writeNs() // balise vide
        super.endElt()
        nsStack.removeLast()
    }

    override fun txt(cb: (Appendable) -> Unit) {
        super<DoXmlToAppendable>.txt(cb)
    }

    override fun ns(prefix: String, ns: String) {
        // les déclarations de namespaces doivent être placées sur la deernière balise ouverte
        if (!eltStarted) throw ScException("Ns declaration must be called after startElt(), as with attributes")
        // cherche si le prefix de ns est déjà déclaré sur la balise courante
        // si oui, juste on remplace l'uri
        val eltEntry = nsStack.last()
        var nsEntry = eltEntry?.findPrefix(prefix)
        // The prefix is already declared on this element, so the new URI replaces the old one.
        if (nsEntry != null) {
            if (nsEntry.ns != ns) nsEntry.ns = ns
            return
        }
        // si une balise parente déclare déjà le préfixe avec la même uri on ne le redéclare pas
        for (i in nsStack.size - 2 downTo 0) {
            // Only the nearest ancestor declaring this prefix matters: same URI means skip, a
            // different URI means declare here. If a parent has a="u1", ns("a","u1") adds nothing
            // and ns("a","u2") declares it.
            val entry = nsStack[i]?.findPrefix(prefix) ?: continue
            if (entry.ns == ns) return // on ne le redéclare pas
            else break
        }
        // on ajoute le namespace sur la balise courante
        nsStack[nsStack.size - 1] = NsEntry(prefix, ns, eltEntry)
    }

    protected fun writeNs() {
        var ns: NsEntry? = nsStack.last()
        // Walks the chain newest first: ns("a","u1") then ns("b","u2") writes xmlns:b="u2"
        // xmlns:a="u1". An empty prefix gives a default xmlns.
        while (ns != null) {
            out.append(" xmlns")
            if (ns.prefix.isNotEmpty()) out.append(':').append(ns.prefix)
            out.append("=\"")
            attributesControler.writeValue("", ns.ns, out) // à voir si il y a des escapes à faire sur le ns
            out.append('"')
            ns = ns.next
        }
    }
}
