package eu.velvevo.kdo.doout

/**
 * A IDoHtml that shows content only if at least one of html elements [.htmlTag]
 * is transmitted
 *
 * @see DoHtmlCond
 */
class DoHtmlIfDrawnContent(
    sub: DoHtmlCond,
    /**
     * Tags that trigger the content draw
     */
    val htmlTag: Set<String> = defaultHtmlDrawnElts
) : DoHtmlIfAnyNode(sub) {
    override fun startElt(name: String) {
        if (sub.isOk) sub.out.startElt(name)
        else {
            // Other tags are only cached. A trigger tag replays the cache first, then sub forwards
            // this start to out.
            if (name in htmlTag) {
                sub.ok()
            }
            sub.startElt(name)
        }
    }
}
