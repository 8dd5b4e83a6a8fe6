package eu.velvevo.commons.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Stream helpers.
 */
public class StreamUtils {

  /** Reads the whole reader and closes it. pLen is the expected length, or -1 when unknown. */
  public static String buildString(Reader pReader, int pLen) throws IOException {
    try (Reader vReader = pReader) {
      StringBuilder vSb = new StringBuilder(pLen > 0 ? pLen : 1024);
      char[] vBuf = new char[8192];
      int vRead;
      while ((vRead = vReader.read(vBuf)) >= 0) vSb.append(vBuf, 0, vRead);
      return vSb.toString();
    }
  }

  public static String buildString(Reader pReader) throws IOException {
    return buildString(pReader, -1);
  }

  public static long write(InputStream pIn, OutputStream pOut) throws IOException {
    return pIn.transferTo(pOut);
  }
}
