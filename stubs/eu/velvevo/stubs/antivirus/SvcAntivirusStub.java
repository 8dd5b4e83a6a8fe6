package eu.velvevo.stubs.antivirus;

import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.antivirusEngine.AntivirusCheckException;
import eu.velvevo.core.service.antivirusEngine.IAntivirusEngine;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for an antivirus engine (an outside virus scanner reached by the server): it scans the
 * whole stream for the standard antivirus test file string (EICAR) and reports it as a virus.
 * Nothing else is detected.
 */
public class SvcAntivirusStub extends SvcBase implements IAntivirusEngine {
  /** The standard antivirus test string (in two parts so that this source is not taken for it). */
  protected static final byte[] TEST_SIGNATURE = ("X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*").getBytes(StandardCharsets.US_ASCII);

  @Override
  public void check(InputStream pStream) throws Exception {
    // Streaming search that keeps only the bytes of a possible partial match.
    int[] vFail = new int[TEST_SIGNATURE.length];
    for (int i = 1, k = 0; i < TEST_SIGNATURE.length; i++) {
      while (k > 0 && TEST_SIGNATURE[i] != TEST_SIGNATURE[k]) k = vFail[k - 1];
      if (TEST_SIGNATURE[i] == TEST_SIGNATURE[k]) k++;
      vFail[i] = k;
    }
    byte[] vBuf = new byte[8192];
    int vMatched = 0;
    int vRead;
    while ((vRead = pStream.read(vBuf)) > 0) {
      for (int i = 0; i < vRead; i++) {
        while (vMatched > 0 && vBuf[i] != TEST_SIGNATURE[vMatched]) vMatched = vFail[vMatched - 1];
        if (vBuf[i] == TEST_SIGNATURE[vMatched]) vMatched++;
        if (vMatched == TEST_SIGNATURE.length) throw new AntivirusCheckException("Eicar-Test-Signature found.");
      }
    }
  }
}
