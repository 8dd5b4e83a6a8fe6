package eu.velvevo.core.service.batch;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

/**
 * A task of a batch: read from its element of the batch script by the handler initTask answers,
 * then run in a batch context, and described by its rich status.
 */
public interface IBatchTask extends Runnable {

  enum StatusTask {
    Waiting, Pending, Finished, Failed
  }

  /** Reads the attributes of the task's element; the handler answered reads its children. */
  FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) throws Exception;

  StatusTask getStatus();

  BatchContext getContext();

  void setContext(BatchContext pContext);

  /** Writes the task's element with its status (and error) into pXmlWriter. */
  void buildRichStatus(IXmlWriter pXmlWriter);
}
