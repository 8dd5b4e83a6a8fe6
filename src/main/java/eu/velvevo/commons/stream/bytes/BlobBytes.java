/*
 * Wraps a byte array as a blob: length, input stream and output all read the same array, so it can
 * be read any number of times.
 */
package eu.velvevo.commons.stream.bytes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A blob over an array of bytes.
 */
public class BlobBytes implements IBlob {
  protected final byte[] fBytes;
  protected String fContentType;

  /**
   * Leaves the content type null, which means unknown.
   */
  public BlobBytes(byte[] pBytes) {
    // The array is kept, not copied, so later changes to it show in later reads.
    fBytes = pBytes;
  }

  public BlobBytes(byte[] pBytes, String pContentType) {
    fBytes = pBytes;
    fContentType = pContentType;
  }

  public byte[] getBytes() {
    return fBytes;
  }

  @Override
  public long getLength() {
    return fBytes.length;
  }

  @Override
  public String getContentType() {
    return fContentType;
  }

  @Override
  public InputStream newInputStream() {
    return new ByteArrayInputStream(fBytes);
  }

  @Override
  public void writeIn(OutputStream pOut) throws Exception {
    pOut.write(fBytes);
  }
}
