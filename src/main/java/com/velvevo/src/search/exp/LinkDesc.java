package com.velvevo.src.search.exp;

/**
 * Search expression: the nodes that the items at or below the start path lead to by their links,
 * directly or through the items they lead to.
 */
public class LinkDesc {
  protected String fStartPath = "";
  protected String fLinkNames;

  public LinkDesc setStartPath(String pStartPath) {
    fStartPath = pStartPath;
    return this;
  }

  public String getStartPath() {
    return fStartPath;
  }

  /** The names of the links followed (a LinkNameFilter formula), null for all. */
  public LinkDesc setLinkNames(String pFormula) {
    fLinkNames = pFormula;
    return this;
  }

  public String getLinkNames() {
    return fLinkNames;
  }
}
