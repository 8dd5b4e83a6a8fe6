package com.velvevo.src.feature.responsibility;

/**
 * An account involved in a source, with its responsibilities there.
 */
public interface IInvolvedUser {

  String getInvolvedAccount();

  String[] getUserResponsibilities();

  /** Replaces the responsibilities of the account on the source (none: no longer involved). */
  void setUserResponsibilities(String[] pResps);
}
