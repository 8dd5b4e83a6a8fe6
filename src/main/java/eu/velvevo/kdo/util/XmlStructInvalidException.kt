/*
 * Signals failed schema validation, carrying the joined messages.
 */
package eu.velvevo.kdo.util

class XmlStructInvalidException(trace: String) : Exception("Invalid XML:\n$trace")
