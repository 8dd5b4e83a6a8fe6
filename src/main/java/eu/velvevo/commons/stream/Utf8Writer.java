/*
 * Encodes each string or char range to UTF-8 bytes and writes them straight to the wrapped stream;
 * flush and close pass through to it.
 */
package eu.velvevo.commons.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes characters to a byte stream in UTF-8, without buffering: each write reaches the stream.
 */
public class Utf8Writer extends Writer {
  protected final OutputStream fOut;

  public Utf8Writer(OutputStream pOut) {
    fOut = pOut;
  }

  @Override
  public void write(char[] pBuf, int pOff, int pLen) throws IOException {
    fOut.write(new String(pBuf, pOff, pLen).getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void write(String pStr) throws IOException {
    fOut.write(pStr.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public Utf8Writer append(CharSequence pCsq) throws IOException {
    // String.valueOf turns a null sequence into the text "null", as Writer.append does.
    write(String.valueOf(pCsq));
    return this;
  }

  @Override
  public void flush() throws IOException {
    fOut.flush();
  }

  @Override
  public void close() throws IOException {
    // Closing this writer also closes the wrapped stream.
    fOut.close();
  }
}
