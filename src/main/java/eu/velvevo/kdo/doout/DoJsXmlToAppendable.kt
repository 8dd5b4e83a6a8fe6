/*
 * Adds the IDoJsXml interface to the namespace-aware XML writer without new behavior.
 */
package eu.velvevo.kdo.doout

open class DoJsXmlToAppendable<T: Appendable>(out: T): DoXmlNsToAppendable<T>(out), IDoJsXml {
}
