package eu.velvevo.commons.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The trace points, by name. A trace point is enabled at start when the system property
 * "trace.&lt;name&gt;" is "true".
 */
public class TraceMgr {
  protected static final Map<String, TracePoint> sPoints = new ConcurrentHashMap<>();

  public static TracePoint register(String pName) {
    return sPoints.computeIfAbsent(pName, vName -> {
      TracePoint vPoint = new TracePoint(vName);
      vPoint.setEnabled(Boolean.getBoolean("trace." + vName));
      return vPoint;
    });
  }

  public static TracePoint getTracePoint(String pName) {
    return sPoints.get(pName);
  }
}
