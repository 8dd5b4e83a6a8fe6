/*
 * Shares one TracePoint per name: register creates it atomically on first use, while getIfExist
 * only looks it up and returns null for an unknown name.
 */
package eu.velvevo.commons.log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The trace channels known by name.
 */
public class TraceMgr {
  protected static final ConcurrentHashMap<String, TracePoint> sPoints = new ConcurrentHashMap<>();

  public static TracePoint register(String pName) {
    return sPoints.computeIfAbsent(pName, TracePoint::new);
  }

  public static TracePoint getIfExist(String pName) {
    return sPoints.get(pName);
  }
}
