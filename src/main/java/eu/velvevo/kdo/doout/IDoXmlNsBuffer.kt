/*
 * An IDoXmlNs that can replay everything it holds onto another IDoXmlNs.
 */
package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoXmlNs

interface IDoXmlNsBuffer: IDoXmlNs {
  fun replayAll(o: IDoXmlNs)
}
