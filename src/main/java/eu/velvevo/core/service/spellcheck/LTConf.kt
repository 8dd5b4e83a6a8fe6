/*
 * Holds the connection settings for a spell-check service. fromMap loads them from a property map,
 * and serialize writes them back as JSON. Each setter stores null when its input is null or empty.
 * The user name, key and dictionaries are encoded when stored and decoded again by serialize.
 */
package eu.velvevo.core.service.spellcheck

import com.velvevo.s.fw.utils.HUrl
import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.commons.util.coder.ObjectConverter

class LTConf {

  var fEndPoint : String? = null
  var fUserName : String? = null
  var fApiKey: String? = null
  var fDicts : String? = null
  /**
   * fromMap sets this to 0 (no limit) when maxLength is absent, and serialize omits values of 0 or less.
   */
  var fMaxLength: Int = 60000

  fun setEndPoint(endPoint: String?) {
    fEndPoint = endPoint?.takeIf { it.isNotEmpty() }?.let { ep -> if (ep.endsWith('/')) ep.subSequence(0, ep.length - 1).toString() else ep }
  }

  fun setUserName(user: String?) {
    // Kept URL-encoded. serialize decodes it again so the output matches what fromMap reads.
    fUserName = user?.takeIf { it.isNotEmpty() }?.let { HUrl.encodeParam(it, "utf-8") }
  }

  fun setApiKey(key: String?) {
    fApiKey = key?.takeIf { it.isNotEmpty() }?.let { HUrl.encodeParam(it, "utf-8") }
  }

  fun setDicts(dictionaries: String?) {
    fDicts = dictionaries?.takeIf { it.isNotEmpty() }?.let { HUrl.encodeParam(it, "utf-8" ) }
  }

  /**
   * Every field is overwritten, so a key missing from props clears any value set earlier through a
   * setter.
   */
  fun fromMap(props: Map<String, Any?>) {
    // A value that is present but not a String makes the cast throw ClassCastException.
    setEndPoint(props["endPoint"] as String?)
    setUserName(props["userName"] as String?)
    setApiKey(props["apiKey"] as String?)
    setDicts(props["dicts"] as String?)
    fMaxLength = ObjectConverter.getInt(props["maxLength"], 0)
  }

  fun serialize(json: IJsonSerial) {
    json.obj {
      kStr("endPoint", fEndPoint)
      kStr("userName", fUserName?.let { HUrl.decodeURI(it, "utf-8") })
      kStr("apiKey", fApiKey?.let { HUrl.decodeURI(it, "utf-8") })
      kStr("dicts", fDicts?.let { HUrl.decodeURI(it, "utf-8") })
      if(fMaxLength > 0) k("maxLength").num(fMaxLength)
    }
  }
}
