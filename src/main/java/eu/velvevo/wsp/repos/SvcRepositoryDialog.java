package eu.velvevo.wsp.repos;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.pack.IWspOptionDef;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;
import eu.velvevo.wsp.repos.wsptype.WspTypeInst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The dialog of the repository service. "param" is the workspace code.
 * <ul>
 * <li>ListWsp: the workspaces;</li>
 * <li>GetWsp: one workspace (code, title, type);</li>
 * <li>CreateWsp: creates a workspace from "wspType" (JSON {wspType:{key,version?,lang?,title?},
 * wspOptions:[...]}) or "wspTypeKey" (a type of the packs, with "wspTypeLang" and
 * "wspOptionKeys"), "title" and "code" (optional);</li>
 * <li>UpdateWspParams: sets the "title";</li>
 * <li>UpdateWspType: sets the type "wspType";</li>
 * <li>ReloadWsp: re-reads the .wspmeta when it changed;</li>
 * <li>DeleteWsp: deletes it, with its contents when "deleteContent" and its generated files when
 * "deleteGen" are true;</li>
 * <li>ExportWspConfig: the XML that would create the workspace again.</li>
 * </ul>
 */
public class SvcRepositoryDialog extends SvcDialogBase {
  @SafeCdAction
  public static final String CDACTION_ListWsp = "ListWsp";
  @SafeCdAction
  public static final String CDACTION_GetWsp = "GetWsp";
  public static final String CDACTION_CreateWsp = "CreateWsp";
  public static final String CDACTION_UpdateWspParams = "UpdateWspParams";
  public static final String CDACTION_UpdateWspType = "UpdateWspType";
  public static final String CDACTION_ReloadWsp = "ReloadWsp";
  public static final String CDACTION_DeleteWsp = "DeleteWsp";
  @SafeCdAction
  public static final String CDACTION_ExportWspConfig = "ExportWspConfig";

  /** Reads the parameters of the repository dialog. */
  public static final ReaderParamsBase READER = new ReaderParamsBase() {
    @Override
    public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
      SvcRepositoryDialog vDialog = (SvcRepositoryDialog) pDialog;
      vDialog.fParamTitle = pRequest.getParameter("title");
      vDialog.fParamCode = pRequest.getParameter("code");
      vDialog.fParamWspType = pRequest.getParameter("wspType");
      vDialog.fParamWspTypeKey = pRequest.getParameter("wspTypeKey");
      vDialog.fParamWspTypeLang = pRequest.getParameter("wspTypeLang");
      vDialog.fParamWspOptionKeys = pRequest.getParameter("wspOptionKeys");
      vDialog.fParamDeleteContent = pRequest.getParameter("deleteContent");
      vDialog.fParamDeleteGen = pRequest.getParameter("deleteGen");
    }
  };

  protected String fParamTitle;
  protected String fParamCode;
  protected String fParamWspType;
  protected String fParamWspTypeKey;
  protected String fParamWspTypeLang;
  protected String fParamWspOptionKeys;
  protected String fParamDeleteContent;
  protected String fParamDeleteGen;

  /** The results, written by SvcRepositorySender. */
  protected IWspDefinition fWspDef;
  protected List<IWspDefinition> fWspDefs;
  protected Boolean fReloaded;
  /** The message when the workspace asked is unknown. */
  protected String fUnknownWsp;

  public SvcRepositoryDialog(SvcRepository pService) {
    super(pService);
  }

  public SvcRepository getRepositorySvc() {
    return (SvcRepository) fService;
  }

  public IWspDefinition getWspDef() {
    return fWspDef;
  }

  public List<IWspDefinition> getWspDefs() {
    return fWspDefs;
  }

  public String getUnknownWsp() {
    return fUnknownWsp;
  }

  public Boolean getReloaded() {
    return fReloaded;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : READER;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcRepositorySender.SINGLETON;
  }

  @Override
  public String getDefaultCdAction() {
    return CDACTION_ListWsp;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    try {
      return xExecuteAction();
    } catch (UnknownWspException e) {
      fUnknownWsp = e.getMessage();
      return this;
    }
  }

  protected IDialog xExecuteAction() throws Exception {
    switch (fCdAction) {
      case CDACTION_ListWsp:
        fWspDefs = getRepositorySvc().getWspProvider().listWspDefinitions();
        return this;
      case CDACTION_CreateWsp: {
        Map<String, Object> vParams = new HashMap<>();
        vParams.put("code", fParamCode);
        vParams.put("title", fParamTitle);
        fWspDef = getRepositorySvc().getWspProvider().createWsp(vParams, xReadWspType());
        return this;
      }
      case CDACTION_GetWsp:
      case CDACTION_ExportWspConfig:
        fWspDef = xGetWspDef();
        return this;
      case CDACTION_UpdateWspParams: {
        fWspDef = xGetWspDef();
        Map<String, Object> vParams = new HashMap<>();
        vParams.put("title", fParamTitle);
        fWspDef.updateWspParams(vParams);
        return this;
      }
      case CDACTION_UpdateWspType:
        fWspDef = xGetWspDef();
        fWspDef.updateWspType(xReadWspType());
        return this;
      case CDACTION_ReloadWsp:
        fWspDef = xGetWspDef();
        fReloaded = fWspDef.reload();
        return this;
      case CDACTION_DeleteWsp: {
        fWspDef = xGetWspDef();
        Map<String, Object> vParams = new HashMap<>();
        vParams.put("deleteContent", fParamDeleteContent);
        vParams.put("deleteGen", fParamDeleteGen);
        fWspDef.deleteWsp(vParams);
        return this;
      }
      default:
        return super.xExecuteDialog();
    }
  }

  protected IWspDefinition xGetWspDef() {
    IWspDefinition vDef = getRepositorySvc().getWspProvider().getWspDefinition(fParam);
    if (vDef == null) throw new UnknownWspException(fParam);
    return vDef;
  }

  /**
   * The type given as JSON ("wspType"), or found in the packs of the repository: the latest type
   * "wspTypeKey" (in "wspTypeLang" when possible) with the options of "wspOptionKeys" (separated
   * by commas) that the packs give for it.
   */
  protected WspTypeInst xReadWspType() throws Exception {
    if (fParamWspTypeKey != null) {
      IPackMgr vPackMgr = getRepositorySvc().getPackMgr();
      IWspTypeDef vDef = vPackMgr != null ? vPackMgr.findWspTypeDef(fParamWspTypeKey, fParamWspTypeLang, null, null, false) : null;
      if (vDef == null) throw new IllegalArgumentException("Workspace type not found in the packs: " + fParamWspTypeKey);
      List<IWspTypeRef> vOptions = new ArrayList<>();
      List<String> vKeys = fParamWspOptionKeys != null ? List.of(fParamWspOptionKeys.split(",")) : List.of();
      for (IWspOptionDef vOption : vDef.findOptions()) {
        if (vKeys.contains(vOption.getKey())) vOptions.add(vOption);
      }
      return new WspTypeInst(vDef, vOptions);
    }
    if (fParamWspType == null) throw new IllegalArgumentException("Parameter 'wspType' missing.");
    Object vJson = new JsonParser().parseValue(fParamWspType);
    if (!(vJson instanceof Map)) throw new IllegalArgumentException("Parameter 'wspType' is not a JSON object.");
    return WspTypeInst.fromJson((Map<?, ?>) vJson);
  }

  /** A workspace code that the provider does not know. */
  public static class UnknownWspException extends eu.velvevo.commons.util.lang.ScException {
    public UnknownWspException(String pWspCode) {
      super("Unknown workspace: " + pWspCode);
    }
  }
}
