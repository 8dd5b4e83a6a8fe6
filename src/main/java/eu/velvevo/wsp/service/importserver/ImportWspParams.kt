package eu.velvevo.wsp.service.importserver

/**
 * The workspace fromWspCd of the other server to import into a new workspace of type wspType (a
 * key, or the JSON {"wspType":{"key":..}, "wspOptions":[..]}); createParams: code (default
 * fromWspCd) and title of the new workspace.
 */
class ImportWspParams(val fromWspCd: String, val wspType: String) {
  var createParams: Map<*, *>? = null
}
