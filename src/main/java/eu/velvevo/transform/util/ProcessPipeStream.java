package eu.velvevo.transform.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Drains the output streams of external processes in the background, so that a process never
 * blocks on a full pipe.
 */
public class ProcessPipeStream {

  /**
   * Reads pIn (in the platform charset) into pDest on another thread; the future gives pDest once
   * the stream is ended.
   */
  public static Future<Object> pipeStream(InputStream pIn, StringBuilder pDest) {
    FutureTask<Object> vTask = new FutureTask<>(() -> {
      try (Reader vReader = new InputStreamReader(pIn, Charset.defaultCharset())) {
        char[] vBuf = new char[4096];
        int vRead;
        while ((vRead = vReader.read(vBuf)) >= 0) {
          synchronized (pDest) {
            pDest.append(vBuf, 0, vRead);
          }
        }
      }
      return pDest;
    });
    Thread vThread = new Thread(vTask, "ProcessPipeStream");
    vThread.setDaemon(true);
    vThread.start();
    return vTask;
  }
}
