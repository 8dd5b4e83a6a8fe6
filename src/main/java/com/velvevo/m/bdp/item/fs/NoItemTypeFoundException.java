package com.velvevo.m.bdp.item.fs;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Thrown when a content is written at a URI whose name gives no item type the workspace accepts.
 */
public class NoItemTypeFoundException extends ScException {
  protected final String fSrcUriRejected;

  public NoItemTypeFoundException(String pSrcUriRejected) {
    super("No item type found for '" + pSrcUriRejected + "'.");
    fSrcUriRejected = pSrcUriRejected;
  }

  public String getSrcUriRejected() {
    return fSrcUriRejected;
  }
}
