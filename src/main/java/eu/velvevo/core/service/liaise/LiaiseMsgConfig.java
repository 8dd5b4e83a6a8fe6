package eu.velvevo.core.service.liaise;

import eu.velvevo.commons.security.IPermission;

/**
 * How a kind of message is relayed: to one client (its remote id in "to"), to some (in "tos") or
 * to all of the community, and the permission the sender needs (none when null).
 */
public class LiaiseMsgConfig {
  public enum EDispatchTo {
    single, subset, all
  }

  protected final EDispatchTo fDispatchTo;
  protected final IPermission fPerm;

  public LiaiseMsgConfig(EDispatchTo pDispatchTo, IPermission pPerm) {
    fDispatchTo = pDispatchTo;
    fPerm = pPerm;
  }

  public EDispatchTo getDispatchTo() {
    return fDispatchTo;
  }

  public IPermission getPerm() {
    return fPerm;
  }
}
