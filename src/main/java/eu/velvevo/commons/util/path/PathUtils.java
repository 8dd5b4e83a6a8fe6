package eu.velvevo.commons.util.path;

import eu.velvevo.commons.log.LogMgr;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Helpers on file-system paths.
 */
public class PathUtils {

  /** Deletes a file or a folder with all it holds; failures are thrown. */
  public static void deletePath(Path pPath) {
    deletePath(pPath, true);
  }

  /**
   * Deletes a file or a folder with all it holds. With pThrowOnError false, a failure is only
   * logged.
   */
  public static void deletePath(Path pPath, boolean pThrowOnError) {
    try {
      if (!Files.exists(pPath)) return;
      Files.walkFileTree(pPath, new SimpleFileVisitor<>() {
        @Override
        public FileVisitResult visitFile(Path pFile, BasicFileAttributes pAttrs) throws IOException {
          Files.delete(pFile);
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path pDir, IOException pExc) throws IOException {
          if (pExc != null) throw pExc;
          Files.delete(pDir);
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      if (pThrowOnError) throw new UncheckedIOException(e);
      LogMgr.publishException(e, "Deleting " + pPath + " failed");
    }
  }

  /** The entries of a folder accepted by the filter (all when null), sorted by name. */
  public static List<Path> listDir(Path pFolder, Predicate<Path> pFilter) throws IOException {
    List<Path> vList = new ArrayList<>();
    if (!Files.isDirectory(pFolder)) return vList;
    try (Stream<Path> vEntries = Files.list(pFolder)) {
      vEntries.filter(vP -> pFilter == null || pFilter.test(vP)).sorted().forEach(vList::add);
    }
    return vList;
  }
}
