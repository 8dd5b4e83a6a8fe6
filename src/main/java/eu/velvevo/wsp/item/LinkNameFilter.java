package eu.velvevo.wsp.item;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter of link names compiled from a formula: names separated by spaces, commas or '|'; a
 * name ending with '*' accepts the names starting with what precedes it, "*" accepts all.
 */
public class LinkNameFilter {
  protected final List<String> fNames = new ArrayList<>();
  protected final List<String> fPrefixes = new ArrayList<>();

  public static LinkNameFilter compileFormula(String pFormula) {
    LinkNameFilter vFilter = new LinkNameFilter();
    for (String vName : pFormula.split("[\\s,|]+")) {
      if (vName.isEmpty()) continue;
      if (vName.endsWith("*")) vFilter.fPrefixes.add(vName.substring(0, vName.length() - 1));
      else vFilter.fNames.add(vName);
    }
    return vFilter;
  }

  public boolean accept(String pLinkName) {
    if (fNames.contains(pLinkName)) return true;
    for (String vPrefix : fPrefixes) {
      if (pLinkName.startsWith(vPrefix)) return true;
    }
    return false;
  }
}
