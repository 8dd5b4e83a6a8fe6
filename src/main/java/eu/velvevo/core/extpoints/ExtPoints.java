package eu.velvevo.core.extpoints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extension points: named lists to which parts of the program add contributions (e.g. the hints
 * providers of a workspace on "hints:providers"). A list is sorted by decreasing priority; a
 * contribution added again under the same code replaces the former one unless pKeepOld is set.
 */
public class ExtPoints {
  protected static class Contrib {
    final String fCode;
    final int fType;
    final Object fValue;
    final float fPriority;

    Contrib(String pCode, int pType, Object pValue, float pPriority) {
      fCode = pCode;
      fType = pType;
      fValue = pValue;
      fPriority = pPriority;
    }
  }

  protected final ExtPoints fParent;
  protected final Map<String, List<Contrib>> fLists = new HashMap<>();

  public ExtPoints(ExtPoints pParent) {
    fParent = pParent;
  }

  public synchronized void addToList(String pList, String pCode, int pType, Object pValue, float pPriority, boolean pKeepOld) {
    List<Contrib> vList = fLists.computeIfAbsent(pList, k -> new ArrayList<>());
    if (!pKeepOld) vList.removeIf(vC -> vC.fCode.equals(pCode));
    vList.add(new Contrib(pCode, pType, pValue, pPriority));
    vList.sort((a, b) -> Float.compare(b.fPriority, a.fPriority));
  }

  /** The values of a list, with those of the parent ext points after them; null when empty. */
  @SuppressWarnings("unchecked")
  public synchronized <T> List<T> getList(String pList) {
    List<T> vResult = new ArrayList<>();
    List<Contrib> vList = fLists.get(pList);
    if (vList != null) for (Contrib vC : vList) vResult.add((T) vC.fValue);
    if (fParent != null) {
      List<T> vParentList = fParent.getList(pList);
      if (vParentList != null) vResult.addAll(vParentList);
    }
    return vResult.isEmpty() ? null : Collections.unmodifiableList(vResult);
  }
}
