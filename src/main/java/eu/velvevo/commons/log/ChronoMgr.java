/*
 * Shares one ChronoPoint per name: register creates it atomically on first use and returns that
 * same point afterwards, and getPoints exposes the live map.
 */
package eu.velvevo.commons.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chrono points of the application, by name.
 */
public class ChronoMgr {
  protected static final Map<String, ChronoPoint> sPoints = new ConcurrentHashMap<>();

  public static ChronoPoint register(String pName) {
    return sPoints.computeIfAbsent(pName, ChronoPoint::new);
  }

  public static Map<String, ChronoPoint> getPoints() {
    return sPoints;
  }
}
