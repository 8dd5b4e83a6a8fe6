package com.velvevo.src.feature.fields;

import eu.velvevo.commons.util.collector.DatasCollector;
import eu.velvevo.commons.util.collector.IDatasCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Builds the collectors of the fields of nodes from a list of field keys separated by '*' or ','
 * (e.g. "srcUri*srcSt*srcId").
 */
public class FieldsCollectorBuilder {
  protected static final Set<String> sDataKeys = ConcurrentHashMap.newKeySet();
  protected static final Pattern sSeparator = Pattern.compile("[*,]");

  /** Declares a field key; the key is returned interned, so it may be compared by identity. */
  public static String declareDataKey(String pKey) {
    String vKey = pKey.intern();
    sDataKeys.add(vKey);
    return vKey;
  }

  public static boolean isDataKeyDeclared(String pKey) {
    return sDataKeys.contains(pKey);
  }

  /** A collector of the given keys (none when pKeys is null or empty). */
  public static IDatasCollector newFieldsCollector(String pKeys) {
    List<String> vKeys = new ArrayList<>();
    if (pKeys != null) {
      for (String vKey : sSeparator.split(pKeys)) {
        vKey = vKey.trim();
        if (!vKey.isEmpty() && !vKeys.contains(vKey)) vKeys.add(vKey.intern());
      }
    }
    return new DatasCollector(vKeys);
  }
}
