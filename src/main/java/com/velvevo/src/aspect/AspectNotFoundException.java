package com.velvevo.src.aspect;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Thrown when a needed aspect is missing.
 */
public class AspectNotFoundException extends ScException {

  public AspectNotFoundException(String pMessage) {
    super(pMessage);
  }
}
