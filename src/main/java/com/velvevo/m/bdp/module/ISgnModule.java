package com.velvevo.m.bdp.module;

/**
 * A module of a workspace's type, known by its code: linked once the type is loaded, removed with it.
 */
public interface ISgnModule {
  String hGetCodeModule();

  void wLinkModules() throws Exception;

  void wRemove();
}
