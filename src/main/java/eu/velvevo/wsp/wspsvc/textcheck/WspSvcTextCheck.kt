/*
 * Supplies spelling hints for a workspace item by collecting paragraphs from its node tree and
 * passing them to a spellchecker service. WspSvcTextCheckLoader fills the tag map, the attribute
 * map and excludeTags, and overrideServiceInMaster merges them into a master instance of the same
 * class. initAndLinkSvcs must run first: it looks up the spellchecker and registers this object as
 * a hints provider only if one exists. buildAllHints walks the nodes from scope.from and lets each
 * matching ParaBuilder add paragraphs. It spellchecks them in wspLang and turns each result entry
 * into a hint, unless the parent element's ignore attribute lists the term.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.s.fw.utils.HParamsQueryString
import com.velvevo.src.ISrcNode

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.conode.getAtt
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.syntax.cdm.CdmSerializer
import eu.velvevo.core.hint.GlobalHint
import eu.velvevo.core.hint.HINT_IGNORE_ATT
import eu.velvevo.core.hint.IHint
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.spellcheck.ISpellPara
import eu.velvevo.core.service.spellcheck.ISpellchecker
import eu.velvevo.wsp.service.hints.HintsScope
import eu.velvevo.wsp.service.hints.IHintsProvider
import eu.velvevo.wsp.wspsvc.IWspService
import eu.velvevo.wsp.wspsvc.WspSvcBase

class WspSvcTextCheck(pSvcCode: String) : WspSvcBase(pSvcCode), IHintsProvider {

  companion object {
    const val SVCCODE_textCheck = "textCheck"
    const val FAMILY_spell = "spell"
  }

  var wspLang = ""

  /**
   * Paragraph builders keyed by element name; a builder may chain to earlier builders for the same
   * name through nextMatch.
   */
  val tags : MutableMap<String, ParaBuilder> = HashMap()

  val atts : MutableMap<String, ParaBuilder> = HashMap()

  /**
   * Maps an element name to its ancestor names, with the parent last; stays null until an exclude
   * is loaded.
   */
  var excludeTags : MutableMap<String, Array<String>>? = null

  protected var svcSpellcheck : ISpellchecker? = null

  override fun initAndLinkSvcs() {
    svcSpellcheck = universe.getService(ISpellchecker.SVCCODE_spellchecker) as ISpellchecker?
    if(svcSpellcheck != null) {
      fWsp.getExtPoints().addToList("hints:providers", svcCode, 1, this, 0f, false)
    }
  }

  /**
   * Entries from this instance replace master entries that have the same key, and the master's
   * exclude map is created only when it is first needed.
   */
  override fun overrideServiceInMaster(svcInMaster: IWspService.IWspServiceInternal) : IWspService.IWspServiceInternal {
    if(svcInMaster is WspSvcTextCheck) {
      svcInMaster.tags.putAll(tags)
      svcInMaster.atts.putAll(atts)
      excludeTags?.also { exc ->
        var masterExcludeTags = svcInMaster.excludeTags
        if(masterExcludeTags == null) {
          masterExcludeTags = HashMap()
          svcInMaster.excludeTags = masterExcludeTags
        }
        masterExcludeTags.putAll(exc)
      }
    } else {
      LogMgr.publishException("Incompatible svc ${this.svcCode} wspType:${svcInMaster::class.qualifiedName} wspOption:${this::class.qualifiedName}.")
    }
    return svcInMaster
  }

  override fun newDialog(): ISvcDialog? {
    return null
  }

  override fun buildAllHints(wsp: IHWorkspace, item: ISrcNode, scope: HintsScope, addHint: (IHint) -> IHint) {
    scope.families?.also { families ->
      if(FAMILY_spell !in families) return
    }
    svcSpellcheck?.also { spellchecker ->
      val paras = ArrayList<ISpellPara>()
      var n = scope.from
      while (n != null) {
        when (n.type) {
          ICoNode.ECoNodeType.element -> {
            val excl = excludeTags?.get(n.name)
            if (excl != null && matchAncestors(n, excl)) {
              // Excluded subtree: skip its descendants
              n = n.gotoNextUncleCoNode()
              continue
            }
            tags[n.name]?.addPara(n, paras, this)
          }
          ICoNode.ECoNodeType.attribute -> {
            atts[n.name]?.addPara(n, paras, this)
          }
          else -> {}
        }
        n = n.gotoNextCoNode()
      }
      val result = spellchecker.spellcheck(paras, wspLang)
      result.failure?.also {
        addHint(GlobalHint(it.toString(), FAMILY_spell))
      }
      for(entry in result) {
        val para = entry.para as ITextCheckPara
        // Hints attach to an element, so an attribute paragraph uses its owning element, and an
        // attribute with no parent yields no hint.
        val elt = if(para.paraNode.type == ICoNode.ECoNodeType.element) para.paraNode else para.paraNode.parent ?: continue
        para.createHint(entry) { parentElt ->
          var ignore = false
          var cdmVal: Any? = null
          getAtt(parentElt, HINT_IGNORE_ATT)?.text?.also { ignoreTxt ->
            val qs = HParamsQueryString(ignoreTxt)
            // The query string is read as name/value pairs: the post-increment reads a name at an
            // even index, and the value follows at i.
            var i = 0
            while(i < qs.size()) {
              if(qs.get(i++) == FAMILY_spell) {
                // The term is serialized once per entry and reused for every later spell pair.
                if(cdmVal == null) {
                  val term = para.paraText.subSequence(entry.offset, entry.offset + entry.length)
                  cdmVal = CdmSerializer.serializeCdmObject ( term, StringBuilder(term.length +10)) //Transforme le terme en CDM
                }
                if((cdmVal as CharSequence).contentEquals(qs.get(i))) {
                  ignore = true
                  break
                }
              }
              i++
            }
          }
          ignore
        }?.also { addHint(it) }
      }
      if(result.maxBodyReached) {
        addHint(GlobalHint("maxBodyReached", FAMILY_spell));
      }
    }
  }
}
