package eu.velvevo.commons.log;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the runs of a piece of code and their total duration.
 */
public class ChronoPoint {
  protected final String fName;
  protected final AtomicLong fCount = new AtomicLong();
  protected final AtomicLong fTotalNanos = new AtomicLong();

  public ChronoPoint(String pName) {
    fName = pName;
  }

  public String getName() {
    return fName;
  }

  /** The start of a run, to give to end(). */
  public long begin() {
    return System.nanoTime();
  }

  public void end(long pStart) {
    fCount.incrementAndGet();
    fTotalNanos.addAndGet(System.nanoTime() - pStart);
  }

  public long getCount() {
    return fCount.get();
  }

  public long getTotalMillis() {
    return fTotalNanos.get() / 1_000_000;
  }
}
