/*
 * Holds IDoXsl calls in an MlBuffer until ok() replays them, in order, to out and drops the
 * buffer. After that, every call goes straight to out, because each method picks buf ?: out.
 */
package eu.velvevo.kdo.doout

/**
 * IDoXsl dont les commandes sont stockées dans un MlBuffer jusqu'à ok()
 */
class DoXslCond(val out: IDoXsl): IDoXsl {
   /**
    * Null means the buffer has been flushed; nothing sets it back.
    */
   protected var buf: MlBuffer? = MlBuffer(16)

   fun isOk() = buf==null
   fun ok(){
      // A local copy lets the smart cast work on the mutable property.
      val currentBuf = buf
      if(null!=currentBuf){
         currentBuf.replayAll(out)
         buf=null
      }
   }

   override fun ns(prefix: String, ns: String) { (buf ?: out).ns(prefix, ns) }
   override fun att(name: String, value: CharSequence?) { (buf ?: out).att(name, value) }
   override fun txt(t: CharSequence) { (buf ?: out).txt(t) }
   override fun comment(t: CharSequence) { (buf ?: out).comment(t) }
   override fun startElt(name: String) { (buf ?: out).startElt(name) }
   override fun endElt() { (buf ?: out).endElt() }
   override fun close() { (buf ?: out).close() }
   override fun directive(command: Any) { (buf ?: out).directive(command) }


   /**
    * The callback gets this first, then the buffer, then out.
    */
   override fun <T : Any?> inSerializer(cb: (Any) -> T?): T? = cb(this) ?: buf?.inSerializer(cb) ?: out.inSerializer(cb)
}
