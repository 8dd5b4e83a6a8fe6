/*
 * An IDoXml variant whose companion defines the namespace name "js".
 */
package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoXml

interface IDoJsXml: IDoXml {
  companion object {
    const val NS = "js"
  }
}
