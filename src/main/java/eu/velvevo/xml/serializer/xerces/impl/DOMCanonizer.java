package eu.velvevo.xml.serializer.xerces.impl;

/**
 * The canonical forms in which XML contents are stored.
 */
public class DOMCanonizer {

  public enum ECanonizerMode {
    /** The XML is stored as written. */
    none,
    /** The XML is stored in its canonical form. */
    canonical
  }
}
