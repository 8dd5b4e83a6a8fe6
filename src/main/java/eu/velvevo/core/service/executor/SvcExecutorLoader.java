/*
 * Reads an executor service definition from XML and assembles an SvcExecutor from it. The root
 * element creates the service and registers it in the universe under its code attribute. The
 * executor and jobStorage children each name an implementation class, which is instantiated
 * reflectively and attached to the service. Each jobDef child is parsed by the nested
 * JobDefSaxHandler into a job definition added to the service, and any other element falls back to
 * the base loader.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerToXml;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJobStorage;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SvcExecutorLoader extends SvcLoaderBase {
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcExecutor();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        // A failure is logged with the service code and source URI rather than rethrown, so
        // parsing goes on.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
      
    } else if (pLocalName == "executor") {
      String vType = pAttributes.getValue("type");
      // The type attribute must be a fully qualified class name with an accessible no-argument
      // constructor; a missing class or constructor throws out of this method.
      Class<IExecutor.IExecutorInternal> vClass = (Class<IExecutor.IExecutorInternal>) Class.forName(vType);
      IExecutor.IExecutorInternal vExecutor = vClass.getDeclaredConstructor().newInstance();
      IFragmentSaxHandler vSaxHandler = vExecutor.initFromXml(fUniverse, fDataResolver, fContext, pAttributes);
      // A non-null handler is given the reader for this element's children, so the executor can
      // read its own nested configuration.
      if (vSaxHandler != null) {
        vSaxHandler.initSaxHandlerForChildren(getXMLReader());
      }
      ((SvcExecutor) fCurrentService).setExecutor(vExecutor);

    } else if (pLocalName == "jobStorage") {
      String vType = pAttributes.getValue("type");
      Class<IJobStorage> vClass = (Class<IJobStorage>) Class.forName(vType);
      IJobStorage vJobStorage = vClass.getDeclaredConstructor().newInstance();
      IFragmentSaxHandler vSaxHandler = vJobStorage.initFromXml(fUniverse, fDataResolver, fContext, pAttributes);
      if (vSaxHandler != null) {
        vSaxHandler.initSaxHandlerForChildren(getXMLReader());
      }
      ((SvcExecutor) fCurrentService).setJobStorage(vJobStorage);

    } else if (pLocalName == "jobDef") {
      JobDefSaxHandler vJobDefSaxHandler = new JobDefSaxHandler();
      vJobDefSaxHandler.setUniverse(fUniverse);
      vJobDefSaxHandler.setCurrentDataResolver(fDataResolver);
      vJobDefSaxHandler.setContext(fContext);
      // The job definition is added right after the handler is set up for this element, not when
      // the element ends.
      vJobDefSaxHandler.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      ((SvcExecutor) fCurrentService).addJobDef(vJobDefSaxHandler.getLoadedObject());
      
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
  
  public static class JobDefSaxHandler extends UniverseSubLoaderBase implements IObjectLoader<SvcExecutor.JobDef> {
    private SvcExecutor.JobDef fJobDef = null;
    private FragmentSaxHandlerToXml fToXml;
    private String fCurrentKey;

    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException, ClassNotFoundException {
      if (isRootElt()) {
        fJobDef = new SvcExecutor.JobDef();
        fJobDef.setCode(pAttributes.getValue("code"));
        fJobDef.setJobClass(Class.forName(pAttributes.getValue("class")));
        String vPermName = pAttributes.getValue("perm");
        if (vPermName != null) {
          String vFromClass = pAttributes.getValue("permFromClass");
          if (vFromClass != null) {
            // Class.forName initializes the named class before the permission lookup; if the class
            // cannot be found, the error is only logged and the lookup still runs.
            try { Class.forName(vFromClass); } catch (ClassNotFoundException e) { LogMgr.publishException(e); }
          }
          IPermission vPerm = fUniverse.getPermissionMgr().getIfExist(vPermName);
          // A named permission that is not registered aborts loading of this job definition.
          if (vPerm == null) throw new ScException("Permission not found : "+vPermName);
          fJobDef.setPerm(vPerm);
        }
        // Both attributes are parsed from CDM or JSON text and stored as raw maps.
        fJobDef.setExecOptions((Map)CdmObjectBuilder.parseCdmOrJson(pAttributes.getValue("execOptions")));
        fJobDef.setStaticProps((Map)CdmObjectBuilder.parseCdmOrJson(pAttributes.getValue("addProps")));
      } else if (pLocalName == "xmlProp") {
        fCurrentKey = pAttributes.getValue("key");
        // One serializer is reused for every xmlProp of this job definition.
        if (fToXml == null) fToXml = new FragmentSaxHandlerToXml();
        fToXml.initSaxHandlerForChildren(fXMLReader);
      }
      return false;
    }

    @Override
    protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
      if (pLocalName == "xmlProp") {
        fJobDef.getOrCreateStaticProps().put(fCurrentKey, fToXml.getStringBuilder().toString());
        // Clearing the buffer after storing keeps each xmlProp's text separate; a repeated key
        // overwrites the earlier value.
        fToXml.getStringBuilder().setLength(0);
      }
    }

    @Override
    public SvcExecutor.JobDef getLoadedObject() {
      return fJobDef;
    }
  }
}
