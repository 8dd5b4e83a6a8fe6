package eu.velvevo.commons.stream.bytes;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bytes that can be read several times.
 */
public interface IBlob extends IByteStream {

  long getLength();

  /** The MIME type, null when unknown. */
  String getContentType();

  InputStream newInputStream() throws Exception;

  void writeIn(OutputStream pOut) throws Exception;

  @Override
  default InputStream getInputStream(boolean pEnsureBuffered) throws Exception {
    return newInputStream();
  }

  @Override
  default IBlob transformAsBlob() {
    return this;
  }
}
