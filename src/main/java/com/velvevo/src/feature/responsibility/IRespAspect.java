package com.velvevo.src.feature.responsibility;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.commons.user.IUser;

import java.util.Collection;

/**
 * The responsibilities held on a source: who is involved in it and for which responsibilities.
 */
public interface IRespAspect {
  ISrcAspectDef<IRespAspect> TYPE = new SrcAspectDef<>(IRespAspect.class);

  /** The status of a source against the responsibilities its workspace defines. */
  enum SrcRespSt {
    undefined, Error, Ok
  }

  Collection<IInvolvedUser> getInvolvedUsers();

  /** Gives pAdds to the user (involving him when he was not) and withdraws pRemoves; either may be null. */
  void updateInvolvedUser(IUser pUser, String[] pAdds, String[] pRemoves);
}
