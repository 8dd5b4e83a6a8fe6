package com.velvevo.m.bdp.item;

/**
 * A change of a source of a workspace: its type (UriEventType), its srcId (null when it has none)
 * and its URI.
 */
public interface IUriChange {
  int getTypeEvent();

  String getSrcId();

  String getSrcUri();
}
