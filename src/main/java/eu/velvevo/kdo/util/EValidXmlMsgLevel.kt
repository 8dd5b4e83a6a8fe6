/*
 * Three validation severities, each carrying an integer size that rises with severity.
 */
package eu.velvevo.kdo.util

enum class EValidXmlMsgLevel(val size : Int) {
  warning(10),
  error(100),
  fatalError(Integer.MAX_VALUE)
}
