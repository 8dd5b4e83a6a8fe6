/*
 * Supplies one named file to the R runs. initFromXml reads the name and path attributes and lets
 * the loader resolve the path, and getSources then answers that single pair as a one-entry map.
 */
package eu.velvevo.core.service.rdriver;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.lang.ScException;

import java.nio.file.Path;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * One file as a source: <code>&lt;sourceProvider class="…RSourceFile" name="data" path="data.csv"/&gt;</code>,
 * the path being relative to the configuration.
 */
public class RSourceFile implements IRSourceProvider {
  protected String fName;
  protected Path fPath;

  @Override
  public void initFromXml(SvcRDriverLoader pLoader, IDataResolver pDataResolver, Attributes pAttributes, SvcRDriver pSvc) {
    fName = pAttributes.getValue("name");
    fPath = pLoader.resolvePath(pAttributes.getValue("path"));
    // Failing here stops configuration early; Map.of in getSources would also reject a null key or
    // value.
    if (fName == null || fPath == null) {
      throw new ScException("A source file needs a name and a path.");
    }
  }

  @Override
  public Map<String, Path> getSources() {
    return Map.of(fName, fPath);
  }
}
