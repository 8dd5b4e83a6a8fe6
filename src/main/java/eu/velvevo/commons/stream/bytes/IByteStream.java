package eu.velvevo.commons.stream.bytes;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bytes that can be read at least once.
 */
public interface IByteStream {

  InputStream getInputStream(boolean pEnsureBuffered) throws Exception;

  void writeIn(OutputStream pOut) throws Exception;

  /** These bytes as a blob that can be read several times. */
  IBlob transformAsBlob() throws Exception;
}
