package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.kdo.doer.IDoXml
import eu.velvevo.kdo.doer.IDoXmlNs

/**
 * A Key-Do XML buffer.
 * Content can be added via an [IDoWriter] API ([IDoHtml],[IDoXml], [IDoXmlNs]) and then, replayed via these API.
 * Internally, this Buffer don't know if it must store content for [IDoHtml] or [IDoXmlNs].
 * That's why it simply implements [IDoHtmlBuffer], [IDoXmlBuffer] and [IDoXmlNsBuffer]:
 * you can commute it to the best buffer implementation according to your working context.
 *
 * Buffer instances can be initialized via the companion utility methods: [xmlBuffer], [xmlNsBuffer] and [htmlBuffer]:
 *
 * ```kotlin
 * // For XML content:
 * buffer = MlBuffer.xmlBuffer()
 * // For HTML content:
 * buffer = MlBuffer.htmlBuffer()
 * // For XMLNs content:
 * buffer = MlBuffer.xmlNsBuffer()
 * ```
 */
open class MlBuffer(size: Int = 16, startLevel: Int = 1, override val isPolyglot: Boolean = true) : IDoHtmlBuffer, IDoXmlBuffer, IDoXmlNsBuffer {
   var startLevel = startLevel
   /**
    * types and values are parallel arrays; offset counts the filled slots of this chunk, and next
    * links to the following chunk.
    */
   val types = ByteArray(size)
   val values = arrayOfNulls<Any>(size)
   var offset = 0
   var next: MlBuffer? = null
   var last: MlBuffer = this
   override var hLevel = startLevel
      set(value) {
         // Records the change, not the level: going from 1 to 3 stores +2, and replay adds it to
         // the target's current hLevel.
         add(H, value - field)
         field = value
      }

   override fun directive(command: Any) {
      add(DIR, command)
   }

   override fun startElt(name: String) {
      add(ELT, name)
   }

   override fun endElt() {
      // add takes a non-null value, so an empty string fills the slot.
      add(END, "")
   }

   override fun att(name: String, value: CharSequence?) {
      // A null value records nothing, so the attribute is dropped entirely.
      if(value == null) return
      add(ATT, name)
      add(VAL, value.toString())
   }

   override  fun att(name: String) {
      add(ATT, name)
   }

   override fun txt(t: CharSequence) {
      add(TXT, t.toString())
   }

   override fun txt(cb: (Appendable) -> Unit) {
      super<IDoHtmlBuffer>.txt(cb)
   }

   override fun comment(t: CharSequence) {
      add(CMT, t.toString())
   }

   override fun ns(prefix: String, ns: String) {
      add(PRE, prefix)
      add(NS, ns)
   }

   override fun close() {
   }

   /**
    * Replay all [IDoHtml] API events with the targeted output,
    * starting at global hLevel with the outputted value
    * or at the specified startLevel if filled.
    */
   override fun replayAll(o: IDoHtml, startLevel: Int?) {
      val prevStartLevel = this.startLevel
      // startLevel is swapped in only for this replay and restored afterwards.
      this.startLevel = startLevel ?: o.hLevel
      if (startLevel != null) o.hLevel = startLevel
      var currBuff = this
      var currOffset = 0
      while(true) {
         when {
            // replayStep runs on the current chunk, so its offset and next checks refer to that
            // chunk, not the head.
            currOffset < currBuff.offset -> currBuff.replayStep(currOffset++, o)
            currBuff.next == null -> break
            else -> {
               currBuff = currBuff.next!!
               currOffset = 0
            }
         }
      }
      this.startLevel = prevStartLevel
   }

   override fun replayAll(o: IDoXml) {
      var currBuff = this
      var currOffset = 0
      while(true) {
         when {
            currOffset < currBuff.offset -> currBuff.replayStep(currOffset++, o)
            currBuff.next == null -> break
            else -> {
               currBuff = currBuff.next!!
               currOffset = 0
            }
         }
      }
   }

   override fun replayAll(o: IDoXmlNs) {
      var currBuff = this
      var currOffset = 0
      while(true) {
         when {
            currOffset < currBuff.offset -> currBuff.replayStep(currOffset++, o)
            currBuff.next == null -> break
            else -> {
               currBuff = currBuff.next!!
               currOffset = 0
            }
         }
      }
   }

   override fun replayAll(o: IDoHtml) {
      super<IDoHtmlBuffer>.replayAll(o)
   }

   override fun <T> inSerializer(cb: (doer: Any) -> T?): T? {
      return super<IDoHtmlBuffer>.inSerializer(cb)
   }

   protected fun replayStep(step: Int, o: IDoHtml) {
      val b = types[step]
      when {
         b == ELT -> o.startElt(values[step] as String)
         b == END -> o.endElt()
         b == TXT -> o.txt(values[step] as String)
         b == ATT -> {
            // The attribute value, if any, is the following VAL entry, possibly at the start of the next buffer.
            val nextBuf: MlBuffer?
            val nextStep: Int
            // add fills a chunk up to its last slot before starting a new one, so an ATT/VAL pair
            // can be split across two chunks.
            if(step == offset - 1) {
               nextBuf = next
               nextStep = 0
            } else {
               nextBuf = this
               nextStep = step + 1
            }
            // An ATT with no following VAL came from att(name) and replays as a valueless
            // attribute.
            if(nextBuf == null || nextBuf.types[nextStep] != VAL) o.att(values[step] as String)
            else o.att(values[step] as String, nextBuf.values[nextStep] as String?)
         }
         b == CMT -> o.comment(values[step] as String)
         b == H -> o.hLevel += (values[step] as Int)
         b == DIR -> o.directive(values[step]!!)
      }
   }

   /**
    * H, PRE, NS and lone VAL entries match no branch, so XML replay skips them.
    */
   protected fun replayStep(step: Int, o: IDoXml) {
      val b = types[step]
      when {
         b == ELT -> o.startElt(values[step] as String)
         b == END -> o.endElt()
         b == TXT -> o.txt(values[step] as String)
         b == ATT -> {
            val nextBuf: MlBuffer?
            val nextStep: Int
            if(step == offset - 1) {
               nextBuf = next
               nextStep = 0
            } else {
               nextBuf = this
               nextStep = step + 1
            }
            val value = if(nextBuf != null && nextBuf.types[nextStep] == VAL) nextBuf.values[nextStep] as String? else null
            // A missing value replays as an empty string here.
            o.att(values[step] as String, value ?: "")
         }
         b == CMT -> o.comment(values[step] as String)
         b == DIR -> o.directive(values[step]!!)
      }
   }

   protected fun replayStep(step: Int, o: IDoXmlNs) {
      val b = types[step]
      when {
         b == ELT -> o.startElt(values[step] as String)
         b == END -> o.endElt()
         b == TXT -> o.txt(values[step] as String)
         b == ATT -> {
            val nextBuf: MlBuffer?
            val nextStep: Int
            if(step == offset - 1) {
               nextBuf = next
               nextStep = 0
            } else {
               nextBuf = this
               nextStep = step + 1
            }
            val value = if(nextBuf != null && nextBuf.types[nextStep] == VAL) nextBuf.values[nextStep] as String? else null
            o.att(values[step] as String, value ?: "")
         }
         b == PRE -> {
            // The namespace URI follows the prefix, possibly at the start of the next buffer.
            val nsBuf = if(step == offset - 1) next!! else this
            val nsStep = if(step == offset - 1) 0 else step + 1
            o.ns(values[step] as String, nsBuf.values[nsStep] as String)
         }
         b == CMT -> o.comment(values[step] as String)
         b == DIR -> o.directive(values[step]!!)
      }
   }

   /**
    * Appends always go through the head's last pointer; a chunk's own last is only kept current on
    * the head.
    */
   protected fun add(type: Byte, value: Any) {
      var buf: MlBuffer = last
      if(buf.offset == buf.types.size) {
         // Chunks double in size up to 2048 slots, so a default buffer grows 16, 32, 64 ... 2048,
         // 2048, and each new chunk starts at the tail chunk's current hLevel.
         buf = MlBuffer((buf.types.size * 2).coerceAtMost(2048), buf.hLevel, buf.isPolyglot)
         last.next = buf
         last = buf
      }
      buf.types[buf.offset] = type
      buf.values[buf.offset++] = value
   }

   companion object {
      protected const val ELT: Byte = 1
      protected const val ATT: Byte = 2
      protected const val VAL: Byte = 3
      protected const val PRE: Byte = 4
      protected const val NS: Byte = 5
      protected const val TXT: Byte = 6
      protected const val CMT: Byte = 7
      protected const val END: Byte = 8
      protected const val H: Byte = 9
      protected const val DIR: Byte = 10

      @Suppress("FunctionName")
      fun xmlBuffer(): IDoXmlBuffer = MlBuffer()

      @Suppress("FunctionName")
      fun xmlNsBuffer(): IDoXmlNsBuffer = MlBuffer()

      @Suppress("FunctionName")
      fun htmlBuffer(isPolyglot: Boolean = true): IDoHtmlBuffer = MlBuffer(isPolyglot = isPolyglot)
   }
}
