package eu.velvevo.commons.stream;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * A buffered writer of UTF-8 text on a stream.
 */
public class Utf8BufferedWriter extends BufferedWriter {

  public Utf8BufferedWriter(OutputStream pOut) {
    super(new OutputStreamWriter(pOut, StandardCharsets.UTF_8));
  }
}
