package eu.velvevo.core.service;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.core.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;

/**
 * Base of the SAX loaders of the services. The loader reads the service's element: its root
 * element creates and declares the service in fCurrentService.
 */
public abstract class SvcLoaderBase extends UniverseSubLoaderBase {
  protected IService fCurrentService;

  public IService getCurrentService() {
    return fCurrentService;
  }

  /** Elements that no subclass knows are ignored. */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    return false;
  }

  /** A configuration value: the element's <code>value</code> attribute. */
  protected IServiceData xNewData(Attributes pAttributes) {
    return IServiceData.of(replaceSystemProps(pAttributes.getValue("value")));
  }
}
