package eu.velvevo.commons.util.lang;

/**
 * Loading of classes named in configurations.
 */
public class ClassLoading {

  /** The class of this name, from the class loader of the thread, else of this class. */
  public static Class<?> forName(String pClassName) throws ClassNotFoundException {
    ClassLoader vLoader = Thread.currentThread().getContextClassLoader();
    return Class.forName(pClassName, true, vLoader != null ? vLoader : ClassLoading.class.getClassLoader());
  }
}
