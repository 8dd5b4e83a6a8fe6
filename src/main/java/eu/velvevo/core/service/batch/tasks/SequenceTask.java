/*
 * A task whose child tasks are read from the child elements during parsing, then run in order,
 * each sharing the sequence's own context. The first child that does not end Finished stops the
 * run and marks the sequence Failed.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/** The tasks of its child elements, run one after the other in its context until one fails. */
public class SequenceTask extends TaskBase {
  protected final List<IBatchTask> fTasks = new ArrayList<>();

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Each child element becomes a task through the service, which also hands the reader to that
    // child so it reads its own children.
    fTasks.add(((SvcBatch) fInitDialog.getService()).initTask(fXMLReader, fInitDialog, pLocalName, pAttributes));
    return true;
  }

  @Override
  public void run() {
    xSetStatus(StatusTask.Pending);
    StatusTask vEnd = StatusTask.Finished;
    for (IBatchTask vTask : fTasks) {
      // Children get the context only at run time, so setContext on the sequence must come before
      // run.
      vTask.setContext(fBatchContext);
      vTask.run();
      if (vTask.getStatus() != StatusTask.Finished) {
        vEnd = StatusTask.Failed;
        break;
      }
    }
    xSetStatus(vEnd);
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", fStatus.name());
    pXmlWriter.writeEndOpenTag();
    // All children are written, including those never run after a failure, which still show
    // Waiting.
    for (IBatchTask vTask : fTasks) vTask.buildRichStatus(pXmlWriter);
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }
}
