/*
 * Sends the rich status of a batch run as UTF-8 XML.
 */
package eu.velvevo.core.service.batch;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers the rich status (XML) of the batch run: 200 when it finished, else 500. */
public class SvcBatchSender extends SenderHttpResponseBase {
  public static final SvcBatchSender SINGLETON = new SvcBatchSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    IBatchTask vTask = ((SvcBatchDialog) pDialog).getTask();
    // Only Finished gives 200; Failed, Waiting and Pending all give 500.
    pResp.setStatus(vTask.getStatus() == IBatchTask.StatusTask.Finished ? 200 : 500);
    pResp.setContentType("application/xml; charset=UTF-8");
    // The writer is closed by try-with-resources once the root task has written its whole tree.
    try (IXmlWriter vWriter = getXmlWriterUTF8(pResp, true)) {
      vTask.buildRichStatus(vWriter);
    }
  }
}
