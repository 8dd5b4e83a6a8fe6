/*
 * Workspace service that gathers schema hint builders and acts as one hints provider for all of
 * them. When linked, it registers itself in the "hints:providers" extension list. On each hints
 * request it forwards to every builder, unless the scope's family filter leaves out "schema". When
 * a configuration overrides a master instance of this service, its builders are appended to the
 * master's list and the master is kept.
 */
package eu.velvevo.wsp.wspsvc.schemacheck

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.src.ISrcNode

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.core.hint.IHint
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.wsp.service.hints.HintsScope
import eu.velvevo.wsp.service.hints.IHintsProvider
import eu.velvevo.wsp.wspsvc.IWspService
import eu.velvevo.wsp.wspsvc.WspSvcBase

class WspSvcSchemaCheck(pSvcCode: String): WspSvcBase(pSvcCode), IHintsProvider  {

  companion object {
    const val SVCCODE_schemaCheck = "schemaCheck"
    const val FAMILY_schema = "schema"
  }

  /**
   * Filled by the loader in XML element order and extended when an override is merged.
   */
  val schemaHints = ArrayList<ISchemaHintsBuilder>()

  @Suppress("UNCHECKED_CAST", "IMPLICIT_CAST_TO_ANY")
  override fun overrideServiceInMaster(svcInMaster: IWspService.IWspServiceInternal): IWspService.IWspServiceInternal {
    if(svcInMaster is WspSvcSchemaCheck)
      svcInMaster.schemaHints += schemaHints
    else
      LogMgr.publishException("Incompatible svc $svcCode wspType:${svcInMaster::class.qualifiedName} wspOption:${this::class.qualifiedName}.")
    return svcInMaster
  }

  override fun initAndLinkSvcs() {
    //On se publie pour recevoir les appels des hints provider pour les controles
    fWsp.extPoints.addToList("hints:providers", svcCode, 1, this, 0f, false)
  }

  override fun newDialog(): ISvcDialog? = null

  /** @see IHintsProvider.buildAllHints */
  override fun buildAllHints(wsp: IHWorkspace, item: ISrcNode, scope: HintsScope, addHint : (IHint) -> IHint) {
    //Collection si familles filtres
    scope.families?.let {if(!it.contains(FAMILY_schema)) return }
    //On délègue.
    schemaHints.forEach {
      // A null families set means no filter, so builders run for every scope; they run in list
      // order.
      it.buildAllHints(wsp, item, scope, addHint)
    }
  }
}
