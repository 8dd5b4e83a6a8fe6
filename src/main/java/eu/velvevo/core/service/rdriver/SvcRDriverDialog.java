/*
 * Exposes the R driver as dialog actions. READER copies the request's algo parameter into fAlgo.
 * xExecuteDialog does nothing more for ListAlgos, or stores the result of runAlgo in fAnswer for
 * Run. SENDER then writes JSON, choosing by the same cdAction because only Run fills fAnswer.
 */
package eu.velvevo.core.service.rdriver;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.service.SvcDialogBase;

import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * cdActions of the R driver: <code>ListAlgos</code> (the default) answers the ids of the
 * registered algorithms; <code>Run</code> runs the algorithm <code>algo</code> with the parameters
 * of <code>param</code> (a CDM or JSON map) and answers R's <code>{"result":…}</code>.
 */
public class SvcRDriverDialog extends SvcDialogBase {

  @SafeCdAction
  public static final String CDACTION_ListAlgos = "ListAlgos";

  public static final String CDACTION_Run = "Run";

  protected String fAlgo;

  protected String fAnswer;

  /**
   * Used only when the exec frame declares no initializer of its own.
   */
  public static final ReaderParamsBase READER = new ReaderParamsBase() {
    @Override
    public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) {
      ((SvcRDriverDialog) pDialog).fAlgo = pRequest.getParameter("algo");
    }
  };

  /**
   * Used only when the exec frame declares no result sender of its own; the writer is closed after
   * the one value.
   */
  public static final SenderHttpResponseBase SENDER = new SenderHttpResponseBase() {
    @Override
    protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
      SvcRDriverDialog vDialog = (SvcRDriverDialog) pDialog;
      pResp.setContentType("application/json; charset=UTF-8");
      try (Writer vWriter = getWriterUTF8(pResp)) {
        if (CDACTION_Run.equals(vDialog.getCdAction())) {
          // R's body is already JSON, so it is written verbatim rather than serialized again.
          vWriter.write(vDialog.fAnswer);
        } else {
          // Any action other than Run serializes the registered ids, in registration order.
          new JsonSerializer(vWriter).val(vDialog.getService().getAlgoIds());
        }
      }
    }
  };

  public SvcRDriverDialog(SvcRDriver pService) {
    super(pService);
  }

  @Override
  public SvcRDriver getService() {
    return (SvcRDriver) fService;
  }

  public void setAlgo(String pAlgo) {
    fAlgo = pAlgo;
  }

  /** R's JSON answer of a Run. */
  public String getAnswer() {
    return fAnswer;
  }

  @Override
  public String getDefaultCdAction() {
    return CDACTION_ListAlgos;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : READER;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SENDER;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected IDialog xExecuteDialog() throws Exception {
    if (CDACTION_ListAlgos.equals(fCdAction)) {
      return this;
    }
    if (CDACTION_Run.equals(fCdAction)) {
      // fParam is parsed as CDM or JSON; a non-null result that is not a map fails the cast, while
      // a null result runs with no p. parameters.
      fAnswer = getService().runAlgo(fAlgo, (Map<String, ?>) CdmObjectBuilder.parseCdmOrJson(fParam));
      return this;
    }
    // Actions other than ListAlgos and Run go to the base class.
    return super.xExecuteDialog();
  }
}
