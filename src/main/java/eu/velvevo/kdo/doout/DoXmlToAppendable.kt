/*
 * Serializes a stream of XML calls into an Appendable, escaping text and comments as it writes.
 * After startElt the start tag is left open so that att can add attributes. The first content call
 * that follows (txt, comment, directive or a child startElt) closes the tag with '>' through
 * inElt. The names stack tracks open elements, so each startElt needs exactly one later endElt.
 */
package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoFragment
import eu.velvevo.kdo.doer.IDoXml

/**
 * IDoXml générique (non stylesheet) qui serialize le xml dans un Appendable
 */
@Suppress("UNCHECKED_CAST")
open class DoXmlToAppendable<O : Appendable>(val out : O, protected val attributesControler : IXmlEltAttributesControler = IXmlEltAttributesControler.STREAM) : IDoXml {

   /**
    * True while a start tag is still open; setting it to false calls onEndElt(out), so the
    * controller writes to out before '>' or '/>' is appended.
    */
   protected var eltStarted = false
      set(started){
         if(started) attributesControler.onStartElt()
         else attributesControler.onEndElt(out)
         field = started
      }
   protected var names = ArrayList<String>()

   override fun startElt(name: String) {
      inElt()
      names.add(name)
      out.append('<').append(name)
      eltStarted = true
   }

   override fun att(name: String, value: CharSequence?) {
      // Attributes are accepted only while the start tag is open; after any content this throws.
      if(!eltStarted) throw Exception("Owner element not declared for att '$name:$value'")
      attributesControler.add(name, value, out)
   }

   override fun txt(t: CharSequence) {
      inElt()
      textValue(t)
   }

   override fun txt(cb: (Appendable) -> Unit) {
      inElt()
      cb.invoke(object : Appendable {
         override fun append(csq: CharSequence?) = apply { csq?.forEach { textChar(it) } }
         // The end index is excluded, as in the Appendable contract.
         override fun append(csq: CharSequence?, start: Int, end: Int) = apply { if(csq!=null) for(i in start until end) textChar(csq[i]) }
         override fun append(c: Char) = apply { textChar(c) }
      })
   }

   protected open fun textValue(t: CharSequence) {
      t.forEach { textChar(it) }
   }

   /**
    * Carriage returns are dropped; quotes are kept as is.
    */
   protected open fun textChar(c: Char){
      when(c){
         '\r' -> {}
         '<' -> out.append("&lt;")
         '&' -> out.append("&amp;")
         '>' -> out.append("&gt;")
         else -> out.append(c)
      }
   }

   protected open fun inElt(){
      if(eltStarted){
         // The flag is cleared before '>' so that the controller's output lands inside the tag.
         eltStarted = false
         out.append('>')
      }
   }

   override fun comment(t: CharSequence) {
      inElt()
      out.append("<!--")
      commentValue(t)
      out.append("-->")
   }

   protected fun commentValue(t: CharSequence) {
      // For empty text, to is -1 and the loop writes nothing.
      val to = t.length -1
      // A '-' before another '-' or at the end becomes "-~", so "a--b-" becomes "a-~-b-~".
      for(i in 0..to){
         val c = t[i]
         when(c){
            '\r' -> {}
            '-' -> if(i == to || t[i+1] == '-') out.append("-~") else out.append(c)
            else -> out.append(c)
         }
      }
   }

   override fun endElt() {
      // This throws if no element is open.
      val name = names.removeLast()
      // If the tag is still open, the element had no content, so it is written as "<name/>".
      if (eltStarted) {
         eltStarted = false
         out.append("/>")
      } else {
         out.append("</").append(name).append('>')
      }
   }

   override fun directive(command: Any) {
      if (command is IDoFragment) {
         // The fragment writes to out directly and skips textChar escaping; other commands are
         // ignored.
         inElt()
         command.publish(out)
      }
   }

   override fun close() {
      with(out) {
         // Open elements are not closed here.
         if (this is AutoCloseable) close()
      }
   }

}
