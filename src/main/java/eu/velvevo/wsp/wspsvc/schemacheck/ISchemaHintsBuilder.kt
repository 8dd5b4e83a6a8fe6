/*
 * Schema hint provider loaded from XML; initFromXml may return a SAX handler for nested content
 * and returns null by default.
 */
package eu.velvevo.wsp.wspsvc.schemacheck

import com.velvevo.m.co.donnee.IDataResolver

import eu.velvevo.commons.util.xml.IFragmentSaxHandler
import eu.velvevo.wsp.service.hints.IHintsProvider

import org.xml.sax.Attributes

interface ISchemaHintsBuilder: IHintsProvider {
  fun initFromXml(
    masterSvc: WspSvcSchemaCheck
    , dataResolver: IDataResolver
    , atts: Attributes
  ): IFragmentSaxHandler? = null
}
