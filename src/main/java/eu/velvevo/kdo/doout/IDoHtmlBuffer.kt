/*
 * An IDoHtml that can replay its contents onto another, optionally from a start level.
 */
package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoHtml

interface IDoHtmlBuffer: IDoHtml {

  fun replayAll(o: IDoHtml) = replayAll(o, null)
  fun replayAll(o: IDoHtml, startLevel: Int? = null)
}
