package eu.velvevo.commons.util.path;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.HashMap;
import java.util.Map;

/**
 * A file system (a zip opened as a "jar:" file system) shared by its users: each getFs counts a
 * user, each close releases one, and the file system is closed with its last user.
 */
public class SharedFs implements AutoCloseable {
  protected static final Map<URI, SharedFs> sOpened = new HashMap<>();

  protected final URI fUri;
  protected final FileSystem fFs;
  protected int fUsers;

  protected SharedFs(URI pUri, FileSystem pFs) {
    fUri = pUri;
    fFs = pFs;
  }

  /** The "jar:" URI of a zip file. */
  public static URI toJarUri(URI pFileUri) {
    return URI.create("jar:" + pFileUri.toString());
  }

  public static SharedFs getFs(URI pJarUri) throws IOException {
    synchronized (sOpened) {
      SharedFs vFs = sOpened.get(pJarUri);
      if (vFs == null) {
        vFs = new SharedFs(pJarUri, FileSystems.newFileSystem(pJarUri, Map.of()));
        sOpened.put(pJarUri, vFs);
      }
      vFs.fUsers++;
      return vFs;
    }
  }

  /** Closes the file system whatever its users. */
  public static void forceCloseFs(URI pJarUri) {
    SharedFs vFs;
    synchronized (sOpened) {
      vFs = sOpened.remove(pJarUri);
    }
    if (vFs != null) vFs.xCloseFs();
  }

  public FileSystem getFs() {
    return fFs;
  }

  @Override
  public void close() {
    synchronized (sOpened) {
      if (--fUsers > 0 || sOpened.get(fUri) != this) return;
      sOpened.remove(fUri);
    }
    xCloseFs();
  }

  protected void xCloseFs() {
    try {
      fFs.close();
    } catch (IOException e) {
      // already closed or unreadable: nothing more to release
    }
  }
}
