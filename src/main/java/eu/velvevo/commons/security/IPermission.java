package eu.velvevo.commons.security;

/**
 * A permission that a user's roles may grant.
 */
public interface IPermission {
  String getName();
}
