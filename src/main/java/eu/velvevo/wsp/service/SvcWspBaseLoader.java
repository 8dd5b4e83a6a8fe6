package eu.velvevo.wsp.service;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Base of the loaders of the workspace services. Subclasses create the service on the root
 * element; this loader reads the repository the service works on:
 * <pre>&lt;repository code="repos"/&gt;</pre>
 */
public class SvcWspBaseLoader extends SvcLoaderBase {
  public static final String TAG_repository = "repository";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (TAG_repository == pLocalName && fCurrentService instanceof SvcWspBase) {
      ((SvcWspBase) fCurrentService).setCodeServiceRepository(IServiceData.of(replaceSystemProps(pAttributes.getValue("code"))));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
