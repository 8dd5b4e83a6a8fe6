package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.core.service.SvcLoaderBase;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.Attributes;

/**
 * Loader of the user self-management services: reads their steps. An element named in
 * {@link #sStepsMap} creates that step; inside a step, any other element names the branch of the
 * steps it holds. Top-level steps make the service's process, run in document order.
 */
public abstract class SvcUserSelfMgrLoader extends SvcLoaderBase {

  /** Step classes by element name; subclasses add theirs. */
  protected static final Map<String, Class<?>> sStepsMap = new ConcurrentHashMap<>();

  /** The open step and branch elements: {step, branch name or null, element depth}. */
  protected final Deque<Object[]> fOpen = new ArrayDeque<>();

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    Object[] vTop = fOpen.peek();
    Class<?> vStepClass = sStepsMap.get(pLocalName);
    if (vStepClass != null) {
      SvcUserSelfMgr vSvc = (SvcUserSelfMgr) fCurrentService;
      USMStepParent vStep = (USMStepParent) vStepClass.getDeclaredConstructor().newInstance();
      vStep.initFromXml(vSvc, this, fDataResolver, pAttributes);
      if (vTop == null) {
        vSvc.getRootStep().addChildStep(null, vStep);
      } else {
        ((USMStepParent) vTop[0]).addChildStep((String) vTop[1], vStep);
      }
      fOpen.push(new Object[] { vStep, null, fDepth });
      return true;
    }
    if (vTop != null && vTop[1] == null) {
      fOpen.push(new Object[] { vTop[0], pLocalName, fDepth });
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    if (!fOpen.isEmpty() && (int) fOpen.peek()[2] == fDepth) {
      fOpen.pop();
    }
    super.xEndElement(pUri, pLocalName, pQName);
  }
}
