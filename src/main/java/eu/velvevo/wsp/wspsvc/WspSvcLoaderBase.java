package eu.velvevo.wsp.wspsvc;

import eu.velvevo.core.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;

/**
 * Base of the SAX loaders of the workspace services: the root element creates the service in
 * fSvc, the other elements configure it.
 */
public abstract class WspSvcLoaderBase extends UniverseSubLoaderBase {
  protected WspSvcBase fSvc;

  /** The context of the loading: the configuration file being read. */
  public Object getContext() {
    return fContext;
  }

  /** Elements that no subclass knows are ignored. */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    return false;
  }
}
