package eu.velvevo.wsp.repos.wsptype;

/**
 * A reference to a workspace type or to a workspace option: its key, version and language, and
 * the URI made of them.
 */
public interface IWspTypeRef {

  String getUri();

  String getKey();

  String getLang();

  String getVersion();

  String getTitle();

  boolean isOption();
}
