/*
 * Declares a nullable xml:id value that implementing material classes expose alongside their other
 * properties.
 */
package eu.velvevo.kdo.material

interface IMaterialXmlId {
  val xmlId: String?
}
