package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.responsibility.SrcFeatureResponsibility;

import java.util.Collection;

/**
 * A responsibility of the workspace: its code and how many accounts must hold it on a source
 * (<code>min</code>, <code>max</code>, -1: no limit).
 */
public class WspResp {
  protected final String fCode;
  protected final int fMin;
  protected final int fMax;

  public WspResp(String pCode, int pMin, int pMax) {
    fCode = pCode;
    fMin = pMin;
    fMax = pMax;
  }

  public String getCode() {
    return fCode;
  }

  /** Whether the holders of the responsibility on pSrc are within the limits, null when pSrc has no responsibilities. */
  public Boolean isRespValid(ISrcNode pSrc) {
    Collection<String> vUsers = SrcFeatureResponsibility.getUsersForResp(pSrc, fCode);
    if (vUsers == null) return null;
    return vUsers.size() >= fMin && (fMax < 0 || vUsers.size() <= fMax);
  }
}
