/*
 * Loads a generic service from XML. The root element creates the service, declares it in the
 * universe under its code, then instantiates the class named by dialogResult as the service's
 * dialog result. Each attribute child adds a named data value to that service, so it needs the
 * root to have set fCurrentService first. Any other element goes to the base loader.
 */
package eu.velvevo.core.service.generic;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcGenericLoader extends SvcLoaderBase {
  public static final String TAG_attribute= "attribute";
  public static final String ATT_dialogResult = "dialogResult";
  
  @Override
  protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes)  throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcGeneric();
        fCurrentService.declareInUniverse(fUniverse, vCode);
        // The value must name a class with a no-argument constructor, because the service keeps a
        // new instance of it.
        String vDialogResult = pAttributes.getValue(ATT_dialogResult);
        // A missing dialogResult attribute makes Class.forName throw, which is only logged. The
        // service is already declared by then, just without a dialog result.
        Class<?> vClass = Class.forName(vDialogResult);
        ((SvcGeneric) fCurrentService).setDialogResult(vClass.getDeclaredConstructor().newInstance());
      } catch (Exception e) {
        // Failures in creation, declaration or instantiation are logged and not rethrown, so
        // loading goes on with the next element.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
      
    } else if (TAG_attribute == pLocalName) {
      ((SvcGeneric)fCurrentService).addSvcAttribute(pAttributes.getValue("code"), xNewData(pAttributes));
      
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
  
}
