package com.velvevo.m.bdp.item;

/**
 * Types of IUriChange.
 */
public class UriEventType {
  /** The content of the source was written. */
  public static final int TYPE_EVENT_UPDT = 1;
  /** The source was removed. */
  public static final int TYPE_EVENT_RM = 2;
}
