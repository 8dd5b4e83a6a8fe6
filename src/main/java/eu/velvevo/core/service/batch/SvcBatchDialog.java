/*
 * Dialog of the batch service. The request body, or the map's "batch" entry, fills fParamBatch.
 * Run, which is also the default cdAction, parses that script into a task tree and gives the root
 * task a new context bound to this dialog. It then runs the tree synchronously and keeps it in
 * fTask, which SvcBatchSender, the default dialog result, reads.
 */
package eu.velvevo.core.service.batch;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.io.StringReader;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Dialog of the batch service. cdAction Run (the default): runs the batch script of the request
 * body (param "batch" from a map) and keeps its root task, whose rich status is answered.
 */
public class SvcBatchDialog extends SvcDialogBase {
  public static final String CDACTION_Run = "Run";

  public static final ReaderParamsBase READER = new ReaderParamsBase() {
    // The whole request body becomes the script, with a newline added after each line; the base
    // reader's servlet handling is not called here.
    @Override
    public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
      ((SvcBatchDialog) pDialog).fParamBatch = pRequest.getReader().lines().reduce("", (a, b) -> a + b + "\n");
    }

    @Override
    public void initDialogFromMap(IDialog pDialog, Map<String, ?> pParams) throws Exception {
      // The base reading runs first, then a non-null "batch" entry is turned into the script with
      // toString.
      super.initDialogFromMap(pDialog, pParams);
      Object vBatch = pParams.get("batch");
      if (vBatch != null) ((SvcBatchDialog) pDialog).fParamBatch = vBatch.toString();
    }
  };

  protected String fParamBatch;
  protected IBatchTask fTask;

  public SvcBatchDialog(SvcBatch pService) {
    super(pService);
  }

  public void setParamBatch(String pBatch) {
    fParamBatch = pBatch;
  }

  public IBatchTask getTask() {
    return fTask;
  }

  @Override
  public String getDefaultCdAction() {
    return CDACTION_Run;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : READER;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcBatchSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    if (CDACTION_Run.equals(fCdAction)) {
      SvcBatch vSvc = (SvcBatch) fService;
      // A missing script is parsed as an empty string, so parseTask fails because the input has no
      // root element.
      IBatchTask vTask = vSvc.parseTask(this, new StringReader(fParamBatch != null ? fParamBatch : ""));
      vTask.setContext(vSvc.createBatchContext().initContext(this));
      vTask.run();
      // fTask is set only after run returns; if parsing or running throws, it keeps its previous
      // value.
      fTask = vTask;
      return this;
    }
    return super.xExecuteDialog();
  }
}
