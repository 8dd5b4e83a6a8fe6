package com.velvevo.src.search.exp;

/**
 * Search expression: the nodes that the items at or below the start path lead to by their links,
 * directly or through the items they lead to.
 */
public class LinkDesc {
  protected String fStartPath = "";

  public LinkDesc setStartPath(String pStartPath) {
    fStartPath = pStartPath;
    return this;
  }

  public String getStartPath() {
    return fStartPath;
  }
}
