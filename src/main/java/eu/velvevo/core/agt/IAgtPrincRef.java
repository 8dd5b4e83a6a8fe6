package eu.velvevo.core.agt;

/**
 * A reference to the principal agent of a bag, as resolved from a source path.
 */
public interface IAgtPrincRef {
  String getSrcUri();
}
