package eu.velvevo.core.dialog;

import eu.velvevo.core.universe.IUniverse;

/**
 * The context a job runs in: the universe it belongs to.
 */
public interface IContext {

  IUniverse getUniverse();
}
