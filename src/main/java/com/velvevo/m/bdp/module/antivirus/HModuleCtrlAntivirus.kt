/*
 * Item module that sends an incoming item stream to an antivirus engine before the item is filled.
 * The engine is looked up by service code, "antivirusCtrl" by default, on the first call and then
 * cached. While the lookup finds nothing the field stays null, so it is retried on each call.
 * failedIfNoSvc decides whether a missing engine is an error or is ignored. DOM input is not
 * checked.
 */
package com.velvevo.m.bdp.module.antivirus

import com.velvevo.m.bdp.module.HModule
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.core.service.antivirusEngine.AntivirusCheckException
import eu.velvevo.core.service.antivirusEngine.IAntivirusEngine
import eu.velvevo.wsp.item.IItem
import eu.velvevo.wsp.objecttype.IObjectType

import java.io.InputStream

import org.w3c.dom.Document

class HModuleCtrlAntivirus(pType: IObjectType.IObjectTypeInternal?, pCdModule : String?, pAntivirusSvc: String?, val failedIfNoSvc: Boolean = false) : HModule(pType, pCdModule), IHModuleGenItem {

    private var fAntivirusSvcCode : String = pAntivirusSvc ?: "antivirusCtrl"
    private var fAntivirusEngine: IAntivirusEngine? = null

    override fun hFillItem(pItem: IItem, pStream : InputStream?) {
        if(fAntivirusEngine == null) {
            // The cast throws ClassCastException when a service with this code exists but is not
            // an IAntivirusEngine.
            fAntivirusEngine = pItem.workspace.hRepository.universe?.getService(fAntivirusSvcCode)?.let{it as IAntivirusEngine}
        }
        if(pStream != null && fAntivirusEngine != null) {
            try {
                fAntivirusEngine!!.check(pStream)
            } catch(e : AntivirusCheckException) {
                throw LogMgr.wrapMessage(e, "Virus found")
            } catch(e : Exception) {
                throw LogMgr.wrapMessage(e,"Virus control not done")
            }
        } else if(fAntivirusEngine == null && failedIfNoSvc) {
            // This is reached even when the stream is null, so a required but missing engine fails
            // every fill.
            throw LogMgr.newException("SVC '%s' not found", fAntivirusSvcCode)
        }
    }

    override fun hFillItem(pItem: IItem, pDom: Document) {}

    override fun hGetParametersType() = 1
}
