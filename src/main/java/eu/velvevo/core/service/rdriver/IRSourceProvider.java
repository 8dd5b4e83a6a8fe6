package eu.velvevo.core.service.rdriver;

import com.velvevo.m.co.donnee.IDataResolver;

import java.nio.file.Path;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Gives data sources to the R algorithms: named files that each run receives in its
 * <code>sources</code> list. Declared by <code>&lt;sourceProvider class="FQCN" …/&gt;</code>.
 */
public interface IRSourceProvider {

  /** Reads the provider's attributes. */
  void initFromXml(SvcRDriverLoader pLoader, IDataResolver pDataResolver, Attributes pAttributes, SvcRDriver pSvc) throws Exception;

  /** The sources by name. */
  Map<String, Path> getSources();
}
