/*
 * An XPath extension function that renders a byte count as readable size text through
 * FileUtils.formatByteSize. The XPath engine first validates the argument count with
 * checkNumberArgs, then hands each argument expression to setArg by position. The expressions are
 * stored unevaluated, and xExecute evaluates them against the current context. Only the byte count
 * is required; any optional argument that is absent reaches the formatter as null.
 */
package com.velvevo.m.co.xpath.dom

import eu.velvevo.commons.util.lang.FileUtils
import org.apache.xpath.Expression
import org.apache.xpath.XPathContext
import org.apache.xpath.functions.WrongNumberArgsException
import org.apache.xpath.objects.XObject
import org.apache.xpath.objects.XString

class ZXPathFormatByteSize :ZXPath(){
  private var bytes:Expression? = null
  private var language:Expression? = null
  private var unitsList:Expression? = null
  private var numberFormatPatter:Expression? = null
  private var globalPattern:Expression? = null

  override fun checkNumberArgs(pArgNum: Int) {
    if(pArgNum < 1 || pArgNum > 5) throw WrongNumberArgsException("1 to 5")
  }

  override fun setArg(pArg: Expression, pArgNum: Int) {
    when (pArgNum) {
      0 -> bytes = pArg
      1 -> language = pArg
      2 -> unitsList = pArg
      3 -> numberFormatPatter = pArg
      4 -> globalPattern = pArg
      else -> throw WrongNumberArgsException("1 to 5")
    }
  }

  override fun xExecute(pCtx: XPathContext): XObject {
    // With no byte argument, the result is XOBJECT_NULL. The string goes through toLong, so any
    // non-integer text throws NumberFormatException.
    val bytes=(bytes?:return XOBJECT_NULL).execute(pCtx).str()
    val numberFormatPattern=numberFormatPatter?.let { it.execute(pCtx).str() }
    val globalPattern=globalPattern?.let { it.execute(pCtx).str() }
    val language=language?.let { it.execute(pCtx).str() }
    // The raw object is kept here, and the cast in the call below requires it to be a List or
    // null.
    val unitsList=unitsList?.let { it.execute(pCtx).`object`() }
    val formattedBytes=FileUtils.formatByteSize(bytes.toLong(), numberFormatPattern, globalPattern, language, unitsList as List<*>?)
    // A null from the formatter becomes XOBJECT_NULL rather than an empty string.
    return if(formattedBytes!=null) XString(formattedBytes) else XOBJECT_NULL
  }
}
