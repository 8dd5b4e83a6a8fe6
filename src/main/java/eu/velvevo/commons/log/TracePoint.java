package eu.velvevo.commons.log;

/**
 * A named trace channel. It is enabled when the system property <code>trace.{name}</code> is "true"
 * or when {@link #setEnabled(boolean)} turned it on.
 */
public class TracePoint {
  protected final String fName;
  protected volatile boolean fEnabled;

  public TracePoint(String pName) {
    fName = pName;
    fEnabled = Boolean.getBoolean("trace." + pName);
  }

  public String getName() {
    return fName;
  }

  public boolean isEnabled() {
    return fEnabled;
  }

  public void setEnabled(boolean pEnabled) {
    fEnabled = pEnabled;
  }

  public void publishDebug(String pMsg) {
    if (fEnabled) LogMgr.publishTrace(fName + ": " + pMsg);
  }
}
