/*
 * Builds a WspSvcTextCheck from the SAX events of its XML definition. The root element creates the
 * service and sets its language. Para elements register ParaBuilders by tag, by attribute or by
 * tag list, and each becomes currentPara, which later inline and inlineCustom elements extend.
 * Exclude elements fill the service's excludeTags, and any other element goes to the base loader.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.log.ILogMsg
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.util.coder.ObjectConverter
import eu.velvevo.commons.util.xml.BeanLoader
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase

import org.xml.sax.Attributes

class WspSvcTextCheckLoader : WspSvcLoaderBase() {

  /**
   * Holds the last para builder seen; inline elements that come before any para are ignored.
   */
  var currentPara : ParaBuilder? = null

  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    var vResult = true
    if (isRootElt()) {
      try {
        fSvc = WspSvcTextCheck(WspSvcTextCheck.SVCCODE_textCheck)
        svc.wspLang = pAttributes.getValue("wspLang")
      } catch (e: Exception) {
        LogMgr.publishException(e, "Loading service '%s' failed.", ILogMsg.LogType.Error, WspSvcTextCheck.SVCCODE_textCheck)
      }
    } else if (pLocalName === "para") {
      val p = ParaBuilder(ObjectConverter.getStringList(pAttributes.getValue("ancestors"), "/"))
      when {
        pAttributes.getValue("tag") != null -> {
          // If the tag already had a builder, put returns it and the new builder chains to it, so
          // the newest definition is tried first.
          svc.tags.put(pAttributes.getValue("tag"), p)?.also {
            p.nextMatch = it
          }
        }
        pAttributes.getValue("att") != null -> {
          svc.atts.put(pAttributes.getValue("att"), p)?.also {
            p.nextMatch = it
          }
        }
        // Tags are split on single spaces: the first tag gets p and each further tag gets a clone
        // of p.
        pAttributes.getValue("tags") != null -> {
          pAttributes.getValue("tags").let {
            it.split(' ')
          }.forEachIndexed { i, tag ->
            if(i == 0) {
              svc.tags.put(tag, p)?.also {
                p.nextMatch = it
              }
            } else {
              val p2 = p.clone()
              svc.tags.put(tag, p2)?.also {
                p2.nextMatch = it
              }
            }
          }
        }
      }
      // A para with none of the three attributes still becomes currentPara, although it is never
      // registered.
      currentPara = p
    } else if (pLocalName === "inline") {
      currentPara?.also {
        val inline = InlineTransform(pAttributes.getValue("insertBefore"), pAttributes.getValue("insertAfter"))
        val inlineTags = it.inlineTags ?: HashMap<String, ITextInlineTransform>().also { newTags -> it.inlineTags = newTags}
        inlineTags.put(pAttributes.getValue("tag"), inline)?.also {
          inline.nextMatch = it
        }
      }
    } else if (pLocalName === "inlineCustom") {
      currentPara?.also {
        // The element is handed to a BeanLoader, and the object it loads becomes the inline
        // transform for the tag.
        val loader : BeanLoader = BeanLoader().also{
          it.context = context
          it.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes)
        }
        val inlineTags = it.inlineTags ?: HashMap<String, ITextInlineTransform>().also { newTags -> it.inlineTags = newTags}
        inlineTags.put(pAttributes.getValue("tag"), loader.loadedObject as ITextInlineTransform)?.also {
          (loader.loadedObject as ITextInlineTransform).nextMatch = it
        }
      }
    } else if (pLocalName === "exclude") {
      pAttributes.getValue("tag")?.also {tag ->
        val excludeTags = svc.excludeTags ?: HashMap<String, Array<String>>().also {svc.excludeTags = it}
        // A later exclude for the same tag replaces the earlier one.
        excludeTags[tag] = ObjectConverter.getStringList(pAttributes.getValue("ancestors"), "/")
      }

    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes)
    }
    return vResult
  }

  protected val svc get() = fSvc as WspSvcTextCheck
}
