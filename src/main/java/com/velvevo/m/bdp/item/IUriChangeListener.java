package com.velvevo.m.bdp.item;

/**
 * Told of the changes of the sources of a workspace.
 */
public interface IUriChangeListener {
  void onUriChanged(IUriChange pEvent);
}
