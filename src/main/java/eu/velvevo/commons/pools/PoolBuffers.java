package eu.velvevo.commons.pools;

import java.util.ArrayDeque;

/**
 * A per-thread pool of string builders.
 */
public class PoolBuffers {

  protected static final ThreadLocal<ArrayDeque<StringBuilder>> sPool = ThreadLocal.withInitial(ArrayDeque::new);

  public static StringBuilder popStringBuilder() {
    StringBuilder vSb = sPool.get().poll();
    return vSb != null ? vSb : new StringBuilder(256);
  }

  public static void freeStringBuilder(StringBuilder pSb) {
    pSb.setLength(0);
    ArrayDeque<StringBuilder> vPool = sPool.get();
    if (vPool.size() < 16) vPool.push(pSb);
  }

  /** Returns the text of the builder and gives the builder back to the pool. */
  public static String getStringAndFreeStringBuilder(StringBuilder pSb) {
    String vResult = pSb.toString();
    freeStringBuilder(pSb);
    return vResult;
  }
}
