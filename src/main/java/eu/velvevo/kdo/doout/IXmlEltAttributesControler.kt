/*
 * Controls how an element's attributes reach the output. Each attribute goes through add, and
 * onStartElt and onEndElt bracket an element. write and writeValue do the quoting and escaping.
 * STREAM writes each attribute as soon as it is added. lastWin instead holds attributes until
 * onEndElt, so only the last value for a repeated name is written.
 */
package eu.velvevo.kdo.doout

interface IXmlEltAttributesControler {
  fun add(name: String, value:CharSequence?, out: Appendable)

  fun onStartElt() {}
  fun onEndElt(out: Appendable) {}

  fun write(name: String, value:CharSequence?, out: Appendable) {
    // A null value writes nothing, not even the name.
    if(value == null) return
    out.append(' ').append(name).append('=').append('"')
    writeValue(name, value, out)
    out.append('"')
  }

  fun writeValue(name: String, v: CharSequence, out: Appendable) {
    for (i in 0 until v.length) {
      val c = v[i]
      // Newline becomes &#10; so the break survives attribute-value normalisation; carriage
      // returns are dropped.
      when (c) {
        '&' -> out.append("&amp;")
        '"' -> out.append("&quot;")
        '<' -> out.append("&lt;")
        '>' -> out.append("&gt;")
        '\n' -> out.append("&#10;")
        '\r' -> {}
        else -> out.append(c)
      }
    }
  }



  companion object {
    val STREAM = object: IXmlEltAttributesControler {
      override fun add(name: String, value: CharSequence?, out: Appendable) = write(name, value, out)
    }

    /**
     * Each call builds a fresh map, so each instance holds its own pending attributes. Output
     * order follows HashMap iteration, not the order of the add calls.
     */
    fun lastWin(): IXmlEltAttributesControler = object: HashMap<String, String?>(), IXmlEltAttributesControler {
      override fun add(name: String, value: CharSequence?, out: Appendable) {
        put(name, value?.toString())
      }

      override fun onEndElt(out: Appendable) {
        if(isNotEmpty()) {
          for((name, value) in entries) {
            // A stored null cancels earlier values: add("a","1") then add("a",null) writes no
            // attribute a.
            if(value!=null) write(name, value, out)
          }
          // Clearing makes the next element start with no leftover attributes.
          clear()
        }
      }
    }
  }
}
