package eu.velvevo.commons.util.collections;

/**
 * A receiver of the items of a list, which keeps what it wants of them.
 */
public abstract class ListFilterBase<T> {

  /** Receives one item; false when it is not kept. */
  public abstract boolean add(T pItem);
}
