/*
 * An IDoXml that can replay everything it holds onto another IDoXml.
 */
package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoXml

interface IDoXmlBuffer: IDoXml {
  fun replayAll(o: IDoXml)
}
