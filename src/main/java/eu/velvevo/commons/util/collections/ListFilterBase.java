package eu.velvevo.commons.util.collections;

import java.util.AbstractList;

/**
 * A list that only receives entries: subclasses say in add() what becomes of each one.
 */
public abstract class ListFilterBase<E> extends AbstractList<E> {

  @Override
  public abstract boolean add(E pEntry);

  @Override
  public E get(int pIndex) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int size() {
    return 0;
  }
}
