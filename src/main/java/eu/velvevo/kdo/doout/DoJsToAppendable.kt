/*
 * Writes JavaScript source text to an Appendable. Statements, functions, blocks and calls are
 * appended straight to out. Values, keys, objects, arrays and parameters go through a JsSerial
 * that writes to the same out, so both kinds of output interleave in call order. ser.inStruct
 * reports that output is inside an object or array literal. Statement-level methods throw there.
 * Functions, blocks and calls bracket their output with ser.startBody and ser.endBody.
 */
package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoFragment
import eu.velvevo.kdo.doer.IDoJs
import eu.velvevo.kdo.doer.IDoJson

open class DoJsToAppendable<T : Appendable>(val out: T) : IDoJs, IDoJs.IDoJsParams {

  /**
   * Shares out with this writer, so direct appends and serializer writes land in one stream.
   */
  protected val ser = JsSerial(out)

  override fun line(s: CharSequence) {
    // A line ends with ";\n", which is not valid inside an object or array literal.
    if (ser.inStruct) throw Exception("Write js line is not allowed in an array or object")
    out.append(s).append(";\n")
  }

  override fun line(content: DoJsFunction) {
    if (ser.inStruct) throw Exception("Write js line is not allowed in an array or object")
    // The content gets this writer, so it can use any method here before the semicolon is added.
    content(this)
    out.append(";\n")
  }

  override fun br() {
    if (ser.inStruct) throw Exception("Write break line is not allowed in an array or object")
    out.append(";\n")
  }

  override fun exp(s: CharSequence) = ser.exp(s)
  override fun exp(content: DoJsFunction) = ser.exp(this, content)

  /**
   * Returns this so the value for the key can be chained.
   */
  override fun key(k: CharSequence): IDoJs = apply { ser.k(k) }
  override fun str(t: CharSequence) = ser.str(t)
  // Hands the content a writer that appends directly to the serializer's string output
  override fun str(content: ((CharSequence) -> Unit) -> Unit) = ser.str { content(it::append) }
  override fun nul() = ser.nuLL()
  override fun num(n: Number) = ser.num(n)
  override fun bool(v: Boolean) = ser.bool(v)

  override fun startObj() = ser.startObj()
  override fun endObj() = ser.endObj()

  override fun startArr() = ser.startArr()
  override fun endArr() = ser.endArr()

  /**
   * Only fragments are handled, published straight to out; any other command is ignored.
   */
  override fun directive(command: Any) {
    when (command) {
      is IDoFragment -> command.publish(out)
    }
  }

  override fun close() {
    // Closes the serializer's appendable, and only when it is AutoCloseable.
    val out = ser.appendable
    if (out is AutoCloseable) out.close()
  }

  /**
   * Example: def "function f", params "a", "b" gives "function f(a, b) {\n", then the body, then
   * "}", plus a newline only at statement level.
   */
  override fun Function(def: CharSequence, vararg param: CharSequence, body: DoJsFunction) {
    ser.startBody()
    out.append(def).append('(')
    param.forEachIndexed { i, p ->
      if(i>0) out.append(',').append(' ')
      out.append(p)
    }
    out.append(") {\n")
    body(this)
    out.append('}')
    ser.endBody()
    if (!ser.inStruct) out.append('\n')
  }

  override fun ArrowFunExp(def: CharSequence, vararg param: CharSequence, exp: DoJsFunction) {
    ser.startBody()
    out.append(def).append('(')
    param.forEachIndexed { i, p ->
      if(i>0) out.append(',').append(' ')
      out.append(p)
    }
    // No braces and no trailing newline, so the arrow function can stand as a value.
    out.append(") => ")
    exp(this)
    ser.endBody()
  }

  override fun ArrowFunBlock(def: CharSequence, vararg param: CharSequence, body: DoJsFunction) {
    ser.startBody()
    out.append(def).append('(')
    param.forEachIndexed { i, p ->
      if(i>0) out.append(',').append(' ')
      out.append(p)
    }
    out.append(") => {\n")
    body(this)
    out.append('}')
    ser.endBody()
    if (!ser.inStruct) out.append('\n')
  }

  override fun If(test: CharSequence, body: DoJsFunction) {
    if (ser.inStruct) throw Exception("'if' is not an expression and is not allowed in a js object or array")
    out.append("if (").append(test).append(") {")
    body(this)
    out.append("}\n")
  }

  override fun Else(body: DoJsFunction) {
    if (ser.inStruct) throw Exception("'else' is not allowed in a js object or array")
    // If ends with a newline, so the else clause starts on the next line.
    out.append(" else {\n")
    body(this)
    out.append("}\n")
  }

  override fun block(beforeBrace: CharSequence, body: DoJsFunction) {
    if (ser.inStruct) throw Exception("a block is not an expression and is not allowed in a js object or array")
    ser.startBody()
    out.append(beforeBrace).append("{\n")
    body(this)
    out.append('}')
    ser.endBody()
    if (!ser.inStruct) out.append('\n')
  }

  override fun call(func: CharSequence, params: DoJsParams?) {
    ser.startBody()
    out.append(func).append('(')
    // With null params the output is just "func()".
    if (params != null) {
      ser.startParams()
      params(this)
      ser.endParams()
    }
    out.append(')')
    ser.endBody()
  }

  override fun param(exp: CharSequence) = ser.exp(exp)

  override fun param(exp: DoJsFunction) = ser.param(this, exp)

  /**
   * Writes JSON through a new DoJsonToAppendable on the same out, outside the state tracked by
   * ser.
   */
  override fun json(json: DoJsonFunction) = json(DoJsonToAppendable(out))

}
