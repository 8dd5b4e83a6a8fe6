/*
 * Defines a two-state enum whose constants are enable and disable.
 */
package eu.velvevo.kdo.doout

enum class ECdataMarks {
  enable, disable
}
