package com.velvevo.src.feature.streams;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.IBlob;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Reading and writing the contents of nodes.
 */
public class SrcFeatureStreams {

  /** The content of the node as a blob, read again at each use. */
  public static IBlob wrapSrcAsBlob(ISrcNode pNode) {
    return new IBlob() {
      @Override
      public long getLength() {
        return pNode.getContentSize();
      }

      @Override
      public String getContentType() {
        return pNode.getContentType();
      }

      @Override
      public InputStream newInputStream() throws Exception {
        return pNode.newInputStream(false);
      }

      @Override
      public void writeIn(OutputStream pOut) throws Exception {
        try (InputStream vIn = pNode.newInputStream(false)) {
          if (vIn != null) StreamUtils.write(vIn, pOut);
        }
      }
    };
  }

  /** Replaces the content of the node by the stream. */
  public static void writeFrom(ISrcNode pNode, InputStream pIn) throws Exception {
    try (OutputStream vOut = pNode.newOutputStream(false)) {
      StreamUtils.write(pIn, vOut);
    }
  }

  /** The content as text; pSizeHint sizes the buffer. */
  public static CharBuffer getAsCharBuffer(ISrcContent pContent, String pCharset, int pSizeHint) throws Exception {
    try (InputStream vIn = ((ISrcNode) pContent).newInputStream(false)) {
      if (vIn == null) return CharBuffer.allocate(0);
      return CharBuffer.wrap(StreamUtils.buildString(new InputStreamReader(vIn, Charset.forName(pCharset)), Math.max(pSizeHint, 16)));
    }
  }
}
