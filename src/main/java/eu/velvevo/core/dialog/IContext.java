package eu.velvevo.core.dialog;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.universe.IUniverse;

/**
 * The context a job runs in: the universe it belongs to, and the user it runs for.
 */
public interface IContext {

  IUniverse getUniverse();

  /** The user the job runs for, null when it runs for nobody. */
  default IUser getContextUser() {
    return null;
  }
}
