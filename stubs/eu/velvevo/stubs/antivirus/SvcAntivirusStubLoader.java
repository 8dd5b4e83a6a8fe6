package eu.velvevo.stubs.antivirus;

import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Declares the stand-in antivirus engine: <code>&lt;service loader="…SvcAntivirusStubLoader" code="antivirusCtrl"/&gt;</code>.
 */
public class SvcAntivirusStubLoader extends SvcLoaderBase {
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fCurrentService = new SvcAntivirusStub();
      String vCode = pAttributes.getValue("code");
      fCurrentService.declareInUniverse(fUniverse, vCode != null ? vCode : "antivirusCtrl");
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
