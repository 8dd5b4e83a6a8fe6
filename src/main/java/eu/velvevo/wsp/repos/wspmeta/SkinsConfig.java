package eu.velvevo.wsp.repos.wspmeta;

/**
 * The workspace parameter "skinsConfig": the skin sets shown and hidden (lists of codes separated
 * by spaces or commas; "*" first in hide hides the sets not shown).
 */
public class SkinsConfig {
  public String show;
  public String hide;
}
