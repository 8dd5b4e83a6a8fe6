package eu.velvevo.wsp.res;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.syntax.xml.IXmlWriter;

import java.nio.file.Path;

/**
 * A resource delivered by a pack (a model, a library...): a key, a version and a language, and
 * its files once installed.
 */
public interface IRes {

  String getKey();

  String getLang();

  ScVersion getVersion();

  /** Installs the resource from its files (a file or folder, possibly in a pack's zip). */
  void installRes(Path pSource) throws java.io.IOException;

  /** The installed file or folder, null when not installed. */
  Path getLocalFile();

  /** &lt;res key version lang/&gt; */
  void writeXml(IXmlWriter pWriter);
}
