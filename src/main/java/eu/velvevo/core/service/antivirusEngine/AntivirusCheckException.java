package eu.velvevo.core.service.antivirusEngine;

import eu.velvevo.commons.util.lang.ScException;

/**
 * A virus found by an antivirus engine.
 */
public class AntivirusCheckException extends ScException {
  public AntivirusCheckException(String pMsg) {
    super(pMsg);
  }
}
