package eu.velvevo.core.service.antivirusEngine;

import java.io.InputStream;

/**
 * A service scanning contents for viruses.
 */
public interface IAntivirusEngine {

  /** Reads the stream; AntivirusCheckException when it holds a virus, another exception when the scan failed. */
  void check(InputStream pStream) throws Exception;
}
