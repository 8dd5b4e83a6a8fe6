/*
 * Keeps registered resources in a copy-on-write list and picks among them by key, language and
 * version range. The install-session callbacks do nothing here. The nested class loader manager
 * copies each key's jars into a fresh temporary folder before building a URLClassLoader over them.
 * It closes the loader and deletes that folder on removal or close.
 */
package eu.velvevo.wsp.res.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.wsp.res.IClassLoaderMgr;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A resource manager that keeps its resources in the packs: a resource is read where its pack
 * holds it. The jars of the class loaders are copied to a temporary folder first, since a class
 * loader reads jars from the default file system.
 */
public class ResMgrInRam implements IResMgr {
  /**
   * Copy-on-write lets searchLocalRes iterate without locking while another thread registers a
   * resource.
   */
  protected final List<IRes> fRes = new CopyOnWriteArrayList<>();
  protected boolean fInitPhase;
  protected final ClassLoaderMgr fClassLoaderMgr = new ClassLoaderMgr();

  @Override
  public void setInitPhase(boolean pInitPhase) {
    fInitPhase = pInitPhase;
  }

  @Override
  public void dispatchStartInstallSession() {
  }

  @Override
  public void dispatchEndInstallSession() {
  }

  @Override
  public IClassLoaderMgr getClassLoaderMgr() {
    return fClassLoaderMgr;
  }

  @Override
  public void registerRes(IRes pRes) {
    // Drops an earlier entry with equal key, equal version and equal-or-both-null language, so
    // re-registering keeps one entry: the newest object.
    fRes.removeIf(vR -> vR.getKey().equals(pRes.getKey()) && vR.getVersion().equals(pRes.getVersion()) && java.util.Objects.equals(vR.getLang(), pRes.getLang()));
    fRes.add(pRes);
  }

  @Override
  public IRes searchLocalRes(String pKey, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion) {
    IRes vBest = null;
    for (IRes vRes : fRes) {
      // Key must match exactly, language only when pLang is given, and the version must lie within
      // the bounds per isContainedIn.
      if (!vRes.getKey().equals(pKey) || (pLang != null && !pLang.equals(vRes.getLang())) || !vRes.getVersion().isContainedIn(pMaxVersion, pMinVersion)) continue;
      // Keeps the highest version. Because the test is strictly less-than, on equal versions the
      // first in list order wins; with no match the result is null.
      if (vBest == null || vBest.getVersion().compareTo(vRes.getVersion()) < 0) vBest = vRes;
    }
    return vBest;
  }

  /** Class loaders over copies of the jars. */
  public static class ClassLoaderMgr implements IClassLoaderMgr {
    protected final Map<String, URLClassLoader> fLoaders = new HashMap<>();
    protected final Map<String, Path> fCopies = new HashMap<>();

    @Override
    public synchronized void addClassLoader(String pKey, String pParentKey, List<Path> pJars) {
      Path vFolder;
      List<URL> vUrls = new ArrayList<>();
      try {
        // Each call makes a new temporary folder. Jars are copied as 0.jar, 1.jar and so on in
        // list order, so jars with the same file name from different folders do not overwrite each
        // other.
        vFolder = Files.createTempDirectory("classloader");
        int i = 0;
        for (Path vJar : pJars) {
          Path vCopy = vFolder.resolve((i++) + ".jar");
          Files.copy(vJar, vCopy, StandardCopyOption.REPLACE_EXISTING);
          vUrls.add(vCopy.toUri().toURL());
        }
      } catch (java.io.IOException e) {
        throw new java.io.UncheckedIOException(e);
      }
      // Uses the parent key's loader only when it was added before this call; otherwise it falls
      // back to this class's loader.
      ClassLoader vParent = pParentKey != null && fLoaders.containsKey(pParentKey) ? fLoaders.get(pParentKey) : getClass().getClassLoader();
      // URLs keep the order of pJars, and a URLClassLoader searches them in that order after its
      // parent, so an earlier jar wins for a class found in two jars.
      fLoaders.put(pKey, new URLClassLoader(vUrls.toArray(new URL[0]), vParent));
      fCopies.put(pKey, vFolder);
    }

    @Override
    public synchronized void removeClassLoader(String pKey) {
      URLClassLoader vLoader = fLoaders.remove(pKey);
      if (vLoader != null) {
        try {
          // Closing releases the loader's open jar files before its folder is deleted below.
          vLoader.close();
        } catch (Exception e) {
          // a loader that fails to close is dropped anyway
        }
      }
      Path vFolder = fCopies.remove(pKey);
      if (vFolder != null) PathUtils.deletePath(vFolder, false);
    }

    @Override
    public synchronized ClassLoader getClassLoader(String pKey) {
      return fLoaders.get(pKey);
    }

    @Override
    public synchronized void close() {
      // Iterates over a copy of the keys because removeClassLoader modifies the map. The nested
      // call re-enters the same monitor, which Java allows.
      for (String vKey : new ArrayList<>(fLoaders.keySet())) removeClassLoader(vKey);
    }
  }
}
