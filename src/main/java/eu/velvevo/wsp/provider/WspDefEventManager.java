/*
 * Keeps listener entries with their order numbers and dispatches each event to them from a sorted
 * snapshot. The CopyOnWriteArrayList lets listeners be added or removed while a dispatch runs;
 * such changes take effect from the next event.
 */
package eu.velvevo.wsp.provider;

import eu.velvevo.commons.log.LogMgr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches the events on workspace definitions to listeners, in increasing order. A failing
 * listener is logged and the others are still called.
 */
public class WspDefEventManager {
  protected static class Entry {
    final IWspDefListener fListener;
    final int fOrder;

    Entry(IWspDefListener pListener, int pOrder) {
      fListener = pListener;
      fOrder = pOrder;
    }
  }

  /**
   * Kept in insertion order; sorting happens on each dispatch.
   */
  protected final List<Entry> fListeners = new CopyOnWriteArrayList<>();

  public void addListener(IWspDefListener pListener, int pOrder) {
    fListeners.add(new Entry(pListener, pOrder));
  }

  public void removeListener(IWspDefListener pListener) {
    // Removes every entry for this exact instance, compared by identity, so a listener added twice
    // is removed at once.
    fListeners.removeIf(vE -> vE.fListener == pListener);
  }

  public void dispatchEvent(WspDefEvent pEvent) {
    // Sorts a copy and leaves the shared list untouched. List.sort is stable, so equal orders keep
    // insertion order: orders 5, 0, 5 run 0 first, then both 5s as added.
    List<Entry> vEntries = new ArrayList<>(fListeners);
    vEntries.sort(Comparator.comparingInt(vE -> vE.fOrder));
    for (Entry vEntry : vEntries) {
      try {
        vEntry.fListener.onWspDefEvent(pEvent, vEntry.fOrder);
      } catch (Exception e) {
        LogMgr.publishException(e, "Workspace event listener failed");
      }
    }
  }
}
