package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.log.ILogMsg
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.util.coder.ObjectConverter
import eu.velvevo.commons.util.xml.BeanLoader
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase
import java.util.HashMap
import org.xml.sax.Attributes

class WspSvcTextCheckLoader : WspSvcLoaderBase() {

    var currentPara: ParaBuilder? = null

    @Throws(Exception::class)
    override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
        var vResult = true
        if (isRootElt()) {
            try {
                fSvc = WspSvcTextCheck("textCheck")
                svc.wspLang = pAttributes.getValue("wspLang")
            } catch (e: Exception) {
                LogMgr.publishException(e, "Loading service '%s' failed.", ILogMsg.LogType.Error, "textCheck")
            }
        } else {
            when {
                // Only the first of "tag", "att" or "tags" present is used, because each `also`
                // branch yields a non-null string and stops the elvis chain. When a key is already
                // mapped, the replaced builder is kept as nextMatch, so earlier rules stay
                // reachable behind the newest one.
                pLocalName === "para" -> currentPara = ParaBuilder(ObjectConverter.getStringList(pAttributes.getValue("ancestors"), "/")).also { p ->
                    pAttributes.getValue("tag")?.also { svc.tags.put(it, p)?.also { prev -> p.nextMatch = prev } }
                        ?: pAttributes.getValue("att")?.also { svc.atts.put(it, p)?.also { prev -> p.nextMatch = prev } }
                        ?: pAttributes.getValue("tags")?.also { tags ->
                            // The first tag is bound to the builder itself, the following ones to clones of it.
                            tags.split(' ').forEachIndexed { index, tag ->
                                if (index == 0) {
                                    svc.tags.put(tag, p)?.also { prev -> p.nextMatch = prev }
                                } else {
                                    // Each extra tag gets its own clone so that its nextMatch can
                                    // point into that tag's own chain.
                                    val p2 = p.clone()
                                    svc.tags.put(tag, p2)?.also { prev -> p2.nextMatch = prev }
                                }
                            }
                        }
                }
                // An "inline" outside any "para" is ignored. Inline transforms chain on duplicate
                // tags the same way paras do.
                pLocalName === "inline" -> currentPara?.also { p ->
                    val inline = InlineTransform(pAttributes.getValue("insertBefore"), pAttributes.getValue("insertAfter"))
                    (p.inlineTags ?: HashMap<String, ITextInlineTransform>().also { p.inlineTags = it })
                        .put(pAttributes.getValue("tag"), inline).also { prev ->
                            prev?.also { inline.nextMatch = it }
                        }
                }
                pLocalName === "inlineCustom" -> currentPara?.also { p ->
                    val loader = BeanLoader().also { l ->
                        l.context = context
                        // The bean loader takes over SAX parsing of this element to build the
                        // custom transform.
                        l.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
                    }
                    (p.inlineTags ?: HashMap<String, ITextInlineTransform>().also { p.inlineTags = it })
                        .put(pAttributes.getValue("tag"), loader.loadedObject as ITextInlineTransform).also { prev ->
                            prev?.also { (loader.loadedObject as ITextInlineTransform).nextMatch = it }
                        }
                }
                else -> {
                    // Elements not handled here go to the base loader, whose return value is
                    // passed on.
                    vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes)
                }
            }
        }
        return vResult
    }

    protected val svc: WspSvcTextCheck
        get() = fSvc as WspSvcTextCheck
}
