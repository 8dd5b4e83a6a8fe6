/*
 * Replays a chain of MlBuffer segments into an IDoHtml, stopping at each HOOK entry; the position
 * persists between calls until rewind.
 */
package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoHtml

open class MlBufferCursor(val buff: MlBuffer) {

  protected var currBuff = buff

  protected var currOffset = 0

  /**
   * @return null si plus de hook... dans ce cas tout a été visité.
   **/
  fun replayToNextHook(o: IDoHtml): String? {
    while(true) {
      if(currOffset<currBuff.offset) {
        // The HOOK's value is returned without replaying it, and the next call resumes just after
        // it.
        if(currBuff.types[currOffset]==MlBuffer.HOOK) {
          return currBuff.values[currOffset++]
        }
        currBuff.replayStep(currOffset++, o)
      } else {
        if(currBuff.next==null) break
        currBuff = currBuff.next!!
        currOffset = 0
      }
    }
    return null
  }

  fun rewind() {
    currBuff = buff
    currOffset = 0
  }
}
