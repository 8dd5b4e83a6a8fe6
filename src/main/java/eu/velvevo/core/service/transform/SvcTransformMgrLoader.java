package eu.velvevo.core.service.transform;

import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads the transform service: <code>code</code> (which must be "transform" for the trees to find it).
 */
public class SvcTransformMgrLoader extends SvcLoaderBase {
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      SvcTransformMgr vSvc = new SvcTransformMgr();
      fCurrentService = vSvc;
      String vCode = pAttributes.getValue("code");
      vSvc.declareInUniverse(fUniverse, vCode != null ? vCode : SvcTransform.SVCCODE_transform);
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
