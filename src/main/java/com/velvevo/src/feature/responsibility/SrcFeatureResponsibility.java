package com.velvevo.src.feature.responsibility;

import com.velvevo.src.ISrcContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Responsibilities on sources.
 */
public class SrcFeatureResponsibility {

  /** The accounts holding pResp on the source, null when it has no responsibilities. */
  public static Collection<String> getUsersForResp(ISrcContent pSrc, String pResp) {
    IRespAspect vAspect = pSrc.getAspect(IRespAspect.TYPE);
    if (vAspect == null) return null;
    List<String> vAccounts = new ArrayList<>();
    for (IInvolvedUser vUser : vAspect.getInvolvedUsers()) {
      if (Arrays.asList(vUser.getUserResponsibilities()).contains(pResp)) vAccounts.add(vUser.getInvolvedAccount());
    }
    return vAccounts;
  }
}
