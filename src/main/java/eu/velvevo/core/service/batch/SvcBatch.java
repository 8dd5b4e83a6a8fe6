package eu.velvevo.core.service.batch;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.SvcBase;

import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The batch service: runs batch scripts, XML trees whose elements are tasks. Each element's local
 * name is a task declared in the service (TaskDef) with its class; the root element is the task
 * run.
 */
public class SvcBatch extends SvcBase {
  protected final Map<String, TaskDef> fTaskDefs = new HashMap<>();
  protected Class<? extends BatchContext> fContextClass = BatchContext.class;
  /** Variables set in each new batch context. */
  protected final Map<String, Object> fInitVariables = new LinkedHashMap<>();

  @Override
  public SvcBatchDialog newDialog() {
    return new SvcBatchDialog(this);
  }

  public void addTaskDef(TaskDef pTaskDef) {
    fTaskDefs.put(pTaskDef.getLocalName(), pTaskDef);
  }

  public void setContextClass(Class<? extends BatchContext> pContextClass) {
    fContextClass = pContextClass;
  }

  public void addInitVariable(String pName, Object pValue) {
    fInitVariables.put(pName, pValue);
  }

  public BatchContext createBatchContext() throws Exception {
    BatchContext vContext = fContextClass.getDeclaredConstructor().newInstance();
    for (Map.Entry<String, Object> vEntry : fInitVariables.entrySet()) vContext.setVariable(vEntry.getKey(), vEntry.getValue(), false);
    return vContext;
  }

  /** Reads the batch script pReader: answers the task of its root element. */
  public IBatchTask parseTask(IDialog pDialog, Reader pReader) throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    IBatchTask[] vRoot = new IBatchTask[1];
    FragmentSaxHandlerBase vHandler = new FragmentSaxHandlerBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        vRoot[0] = initTask(vReader, (SvcBatchDialog) pDialog, pLocalName, pAttributes);
        return true;
      }
    };
    vHandler.initSaxHandlerForChildren(vReader);
    vReader.parse(new InputSource(pReader));
    if (vRoot[0] == null) throw new ScException("Empty batch");
    return vRoot[0];
  }

  /** Creates the task of an element being read by pReader; the task reads the element's children. */
  public IBatchTask initTask(XMLReader pReader, SvcBatchDialog pDialog, String pLocalName, Attributes pAtts) throws Exception {
    TaskDef vDef = fTaskDefs.get(pLocalName);
    if (vDef == null) throw new ScException("Unknown batch task: " + pLocalName);
    IBatchTask vTask = vDef.getTaskClass().getDeclaredConstructor().newInstance();
    vTask.initTask(vDef, pDialog, pAtts).initSaxHandlerForChildren(pReader);
    return vTask;
  }

  /** A kind of task: the local name of its elements and its class. */
  public static class TaskDef {
    protected final String fLocalName;
    protected final Class<? extends IBatchTask> fTaskClass;

    public TaskDef(String pLocalName, Class<? extends IBatchTask> pTaskClass) {
      fLocalName = pLocalName;
      fTaskClass = pTaskClass;
    }

    public String getLocalName() {
      return fLocalName;
    }

    public Class<? extends IBatchTask> getTaskClass() {
      return fTaskClass;
    }
  }
}
