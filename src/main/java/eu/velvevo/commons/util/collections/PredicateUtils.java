package eu.velvevo.commons.util.collections;

import java.util.ArrayList;

/**
 * Predicates made of others.
 */
public class PredicateUtils {

  /** Matches when all its predicates match (none: matches). */
  public static class PredicateAnd<T> extends ArrayList<IPredicate<T>> implements IPredicate<T> {
    @Override
    public boolean match(T pValue) {
      for (IPredicate<T> vPredicate : this) {
        if (!vPredicate.match(pValue)) return false;
      }
      return true;
    }
  }

  /** Matches when one of its predicates matches (none: does not match). */
  public static class PredicateOr<T> extends ArrayList<IPredicate<T>> implements IPredicate<T> {
    @Override
    public boolean match(T pValue) {
      for (IPredicate<T> vPredicate : this) {
        if (vPredicate.match(pValue)) return true;
      }
      return false;
    }
  }
}
