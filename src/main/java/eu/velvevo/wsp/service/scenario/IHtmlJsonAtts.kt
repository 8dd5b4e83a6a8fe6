/*
 * Takes an element attribute, either as a string or as a writer callback.
 */
package eu.velvevo.wsp.service.scenario

interface IHtmlJsonAtts {
  fun att(name: String, value: CharSequence?)
  fun att(name: String, value: ((Appendable)->Unit))
}
