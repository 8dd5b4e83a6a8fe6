package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/** Base of the batch tasks: status, id, context, error and the variables of the attributes. */
public abstract class TaskBase extends FragmentSaxHandlerBase implements IBatchTask {
  /** Failed tasks are published in the log when the trace "batchErrors" is on. */
  protected static final TracePoint sTraceBatchErrors = new TracePoint("batchErrors");
  protected static final AtomicLong sNextId = new AtomicLong();
  protected static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");

  protected final String fId = Long.toString(sNextId.incrementAndGet());
  protected SvcBatch.TaskDef fTaskDef;
  protected SvcBatchDialog fInitDialog;
  protected BatchContext fBatchContext;
  protected volatile StatusTask fStatus = StatusTask.Waiting;
  protected String fErrorMsg;

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) throws Exception {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    return this;
  }

  @Override
  public StatusTask getStatus() {
    return fStatus;
  }

  protected void xSetStatus(StatusTask pStatus) {
    fStatus = pStatus;
  }

  @Override
  public BatchContext getContext() {
    return fBatchContext;
  }

  @Override
  public void setContext(BatchContext pContext) {
    fBatchContext = pContext;
  }

  /** Checks that the task may run: it needs a context of the universe of its dialog. */
  protected void checkRestrictions() {
    if (fBatchContext == null || fBatchContext.getUniverse() != fInitDialog.getUniverse()) throw new IllegalStateException("Task without batch context");
  }

  /** pValue with each ${name} replaced by the variable of pContext (empty when unset). */
  public static String replaceVars(String pValue, BatchContext pContext) {
    if (pValue == null || pValue.indexOf("${") < 0) return pValue;
    Matcher vMatcher = VAR.matcher(pValue);
    StringBuilder vSb = new StringBuilder();
    while (vMatcher.find()) {
      Object vVal = pContext.getVariable(vMatcher.group(1));
      vMatcher.appendReplacement(vSb, Matcher.quoteReplacement(vVal != null ? vVal.toString() : ""));
    }
    vMatcher.appendTail(vSb);
    return vSb.toString();
  }

  /** Writes the error of a failed task as an &lt;error&gt; element. */
  protected void xWriteError(IXmlWriter pXmlWriter) {
    if (fErrorMsg == null) return;
    pXmlWriter.writeOpenTag("error");
    pXmlWriter.writeText(fErrorMsg);
    pXmlWriter.writeCloseTag("error");
  }

  /** The children of the task's element are not read unless a subclass does. */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    return false;
  }
}
