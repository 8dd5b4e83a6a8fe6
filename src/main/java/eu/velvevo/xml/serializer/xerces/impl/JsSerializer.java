package eu.velvevo.xml.serializer.xerces.impl;

/**
 * The XML to JS serializer of <code>js:*</code> markup (namespace velvevo.eu:serializer:js:1.0).
 * Only the text formats of its <code>js:s</code> and <code>js:tpl</code> elements are used here.
 */
public class JsSerializer {

  /** How the text of a js:s or js:tpl element becomes a JS string: as plain text or as XHTML markup. */
  public enum ETextFormat { text, xhtml }
}
