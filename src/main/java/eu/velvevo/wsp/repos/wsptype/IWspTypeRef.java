package eu.velvevo.wsp.repos.wsptype;

import eu.velvevo.commons.initapp.ScVersion;

/**
 * A reference to a workspace type or to a workspace option: its key, version and language, and
 * the URI made of them.
 */
public interface IWspTypeRef {

  String getUri();

  String getKey();

  String getLang();

  /** The version, ScVersion.UNDEFINED_VERSION when none is given. */
  ScVersion getVersion();

  String getTitle();

  boolean isOption();
}
