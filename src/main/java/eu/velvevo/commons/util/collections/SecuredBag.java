package eu.velvevo.commons.util.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A thread-safe bag of listeners: adding and removing copy the content, so a frozen list can be
 * iterated while the bag changes.
 */
public class SecuredBag<T> {
  protected volatile List<T> fFrozen = Collections.emptyList();

  public synchronized void add(T pItem) {
    List<T> vNew = new ArrayList<>(fFrozen);
    vNew.add(pItem);
    fFrozen = Collections.unmodifiableList(vNew);
  }

  public synchronized boolean remove(T pItem) {
    List<T> vNew = new ArrayList<>(fFrozen);
    boolean vRemoved = vNew.remove(pItem);
    if (vRemoved) fFrozen = Collections.unmodifiableList(vNew);
    return vRemoved;
  }

  /** The content at the time of the call; later changes do not show in it. */
  public List<T> asFrozenList() {
    return fFrozen;
  }
}
