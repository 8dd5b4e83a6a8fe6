package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.initapp.ScVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * A class loader declared by a pack: its key, the key of its parent loader, and its jars (jar
 * resources, or jars inside resources).
 */
public class JavaClassLoaderDef {

  /** A jar resource: its key, language and exact version, and the jars inside it (when a folder). */
  public static class ResDef {
    public String key;
    public String lang;
    public ScVersion version;
    public Iterable<String> includePaths;

    @Override
    public String toString() {
      return key + ":" + version + (lang != null ? ":" + lang : "");
    }
  }

  protected final String fKey;
  protected final String fParentKey;
  protected final List<ResDef> fJars = new ArrayList<>();

  public JavaClassLoaderDef(String pKey, String pParentKey) {
    fKey = pKey;
    fParentKey = pParentKey;
  }

  public String getKey() {
    return fKey;
  }

  public String getParentKey() {
    return fParentKey;
  }

  public List<ResDef> getJars() {
    return fJars;
  }
}
