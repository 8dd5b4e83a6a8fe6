/*
 * Anchored hint in the schema family that carries a key and writes it as "key" inside a "metas"
 * JSON object when published.
 */
package eu.velvevo.wsp.wspsvc.schemacheck

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.core.hint.AnchoredHint

class EltSchemaHint(
      anchorNode : ICoNode
    , val key : String
    , label : String
    , vars: Map<String, Any>? = null)
  : AnchoredHint(anchorNode, label, WspSvcSchemaCheck.FAMILY_schema, vars) {

  override fun publishMetas(json: IJsonSerial) {
    json.apply {
      k("metas").obj {
        kStr("key", key)
      }
   }
  }
}
