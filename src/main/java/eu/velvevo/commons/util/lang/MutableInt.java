package eu.velvevo.commons.util.lang;

/**
 * An int that a callee can change in place.
 */
public class MutableInt {
  public int fValue;

  public MutableInt(int pValue) {
    fValue = pValue;
  }
}
