package com.velvevo.m.co.xpath.dom

import org.apache.xml.utils.PrefixResolver
import org.apache.xpath.XPath
import org.apache.xpath.XPathContext
import org.apache.xpath.compiler.FunctionTable
import org.apache.xpath.functions.Function
import org.apache.xpath.objects.XNull
import org.apache.xpath.objects.XObject
import java.util.Vector
import javax.xml.transform.SourceLocator

/**
 * Base of the program's own XPath functions (Xalan). Subclasses keep their arguments from setArg
 * and compute in xExecute. The functions are installed, under their plain names, in the function
 * table of the XPaths that createXPath compiles.
 */
abstract class ZXPath : Function() {

  abstract fun xExecute(pCtx: XPathContext): XObject

  override fun execute(xctxt: XPathContext): XObject = xExecute(xctxt)

  /** Arguments are kept by the subclasses; the program's XPaths declare no variables. */
  override fun fixupVariables(vars: Vector<*>?, globalsSize: Int) {
  }

  companion object {
    @JvmField
    val XOBJECT_NULL: XObject = XNull()

    /** The XPath functions of the program, by name. */
    @JvmField
    val FUNCTIONS: FunctionTable = FunctionTable().apply {
      installFunction("formatByteSize", ZXPathFormatByteSize::class.java)
    }

    /** Compiles an XPath whose functions include the program's ones. */
    @JvmStatic
    fun createXPath(expr: String, locator: SourceLocator?, prefixResolver: PrefixResolver?, type: Int): XPath =
      XPath(expr, locator, prefixResolver, type, null, FUNCTIONS)
  }
}
