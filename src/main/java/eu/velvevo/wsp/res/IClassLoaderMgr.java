package eu.velvevo.wsp.res;

import java.nio.file.Path;
import java.util.List;

/**
 * Class loaders over jars of the installed resources, by key.
 */
public interface IClassLoaderMgr extends AutoCloseable {

  void addClassLoader(String pKey, String pParentKey, List<Path> pJars);

  void removeClassLoader(String pKey);

  /** The class loader, null when none has this key. */
  ClassLoader getClassLoader(String pKey);

  @Override
  void close() throws Exception;
}
