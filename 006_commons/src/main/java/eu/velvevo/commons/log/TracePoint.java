package eu.velvevo.commons.log;

/**
 * A named switch that enables traces at one place of the code.
 */
public class TracePoint {
  protected final String fName;
  protected volatile boolean fEnabled;

  public TracePoint(String pName) {
    fName = pName;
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
}
