/*
 * Builds a SvcRemoteContent from configuration. The root element creates the service, sets its
 * timeouts and declares it under its code. Each alias child element then registers an alias on
 * that same service. Other elements go to the base loader.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads the remote content service: <code>code</code>, <code>connectTimeoutMs</code>,
 * <code>readTimeoutMs</code>; child elements <code>&lt;alias name="depot" url="http://host/path/"/&gt;</code>
 * make "depot:x" stand for "http://host/path/x".
 */
public class SvcRemoteContentLoader extends SvcLoaderBase {
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      SvcRemoteContent vSvc = new SvcRemoteContent();
      // Absent attributes fall back to 10000 and 60000 ms, matching the service's own defaults.
      vSvc.setTimeouts(ObjectConverter.getInt(pAttributes.getValue("connectTimeoutMs"), 10000), ObjectConverter.getInt(pAttributes.getValue("readTimeoutMs"), 60000));
      fCurrentService = vSvc;
      vSvc.declareInUniverse(fUniverse, pAttributes.getValue("code"));
      return true;
    }
    if ("alias".equals(pLocalName)) {
      ((SvcRemoteContent) fCurrentService).addAlias(pAttributes.getValue("name"), pAttributes.getValue("url"));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
