package eu.velvevo.core.service.batch;

import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads a batch service: the root element (@code, @contextClass: the class of the batch contexts)
 * creates and declares it; &lt;task localName="…" class="…"/&gt; declares a task,
 * &lt;variable name="…" value="…"/&gt; a variable set in each batch context.
 */
public class SvcBatchLoader extends SvcLoaderBase {

  @Override
  @SuppressWarnings("unchecked")
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      SvcBatch vSvc = new SvcBatch();
      String vContextClass = pAttributes.getValue("contextClass");
      if (vContextClass != null) vSvc.setContextClass((Class<? extends BatchContext>) Class.forName(vContextClass));
      fCurrentService = vSvc;
      vSvc.declareInUniverse(fUniverse, pAttributes.getValue("code"));
    } else if ("task".equals(pLocalName)) {
      Class<? extends IBatchTask> vClass = (Class<? extends IBatchTask>) Class.forName(pAttributes.getValue("class"));
      ((SvcBatch) fCurrentService).addTaskDef(new SvcBatch.TaskDef(pAttributes.getValue("localName"), vClass));
    } else if ("variable".equals(pLocalName)) {
      ((SvcBatch) fCurrentService).addInitVariable(pAttributes.getValue("name"), replaceSystemProps(pAttributes.getValue("value")));
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }
}
