/*
 * Collects the bytes written into it in memory, then serves them as a blob whose length, input
 * stream and output follow the bytes written so far.
 */
package eu.velvevo.commons.stream.bytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A blob filled by writing into it.
 */
public class OutputStreamBlob extends ByteArrayOutputStream implements IBlob {
  protected String fContentType;

  public void setContentType(String pContentType) {
    fContentType = pContentType;
  }

  @Override
  public long getLength() {
    return size();
  }

  @Override
  public String getContentType() {
    return fContentType;
  }

  @Override
  public InputStream newInputStream() {
    // Reads the inherited buffer up to count without copying it; bytes past count are unused
    // capacity.
    return new ByteArrayInputStream(buf, 0, count);
  }

  @Override
  public void writeIn(OutputStream pOut) throws Exception {
    writeTo(pOut);
  }
}
