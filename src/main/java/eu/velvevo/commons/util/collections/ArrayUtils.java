package eu.velvevo.commons.util.collections;

import java.lang.reflect.Array;

/**
 * Helpers on arrays.
 */
public class ArrayUtils {

  /** The index of the first element equal to pValue, -1 when none (or no array). */
  public static int indexOf(Object[] pArray, Object pValue) {
    if (pArray == null) return -1;
    for (int i = 0; i < pArray.length; i++) {
      if (pValue == null ? pArray[i] == null : pValue.equals(pArray[i])) return i;
    }
    return -1;
  }

  /**
   * A new array of the same component type: pArray with pDeleteCount elements removed at pStart
   * and pInsert inserted there.
   */
  public static Object[] splice(Object[] pArray, int pStart, int pDeleteCount, Object[] pInsert) {
    int vLen = pArray.length - pDeleteCount + pInsert.length;
    Object[] vResult = (Object[]) Array.newInstance(pArray.getClass().getComponentType(), vLen);
    System.arraycopy(pArray, 0, vResult, 0, pStart);
    System.arraycopy(pInsert, 0, vResult, pStart, pInsert.length);
    System.arraycopy(pArray, pStart + pDeleteCount, vResult, pStart + pInsert.length, pArray.length - pStart - pDeleteCount);
    return vResult;
  }
}
