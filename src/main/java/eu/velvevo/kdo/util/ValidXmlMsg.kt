/*
 * Holds one validation message, printed as "[level] title" plus an indented description line.
 */
package eu.velvevo.kdo.util

class ValidXmlMsg(var title: String? = null, var level : EValidXmlMsgLevel, var desc: String? = null) {
  override fun toString(): String {
    val str = StringBuilder("[${level.name}] $title")
    // A null or empty desc leaves the output on one line.
    if(desc?.isNotEmpty() == true) str.append("\n\t").append(desc)
    return str.toString()
  }
}
