/*
 * Serves the pack service's requests: READER copies HTTP parameters into the fields,
 * xExecuteDialog dispatches on the action code to the PackMgr and stores the answer in fPacks,
 * fRes, fWspTypes and fNotFound, and SvcPackMgrSender renders them unless the exec frame declares
 * another result. With no action given, ListPacks runs. The lookup actions carry @SafeCdAction;
 * InstallPack and UninstallPack, which change the installed packs, do not.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.res.IRes;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The dialog of the pack service. "param" is a pack id for GetPack and UninstallPack.
 * <ul>
 * <li>InstallPack: installs the archive of the request body ("async=true": in the background);</li>
 * <li>UninstallPack, GetPack, ListPacks;</li>
 * <li>FindRes: the resource "key" ("lang", "minVersion", "maxVersion");</li>
 * <li>FindWspType: the full description of the workspace type "key" ("lang", "minVersion",
 * "maxVersion"), as JSON or, with "format=XML", as XML;</li>
 * <li>FindWspOptions: the options for the type "key" of version "version" ("lang");</li>
 * <li>ListWspTypes: the latest workspace types ("includeOptions=true" with the options).</li>
 * </ul>
 */
public class SvcPackMgrDialog extends SvcDialogBase {
  public static final String CDACTION_InstallPack = "InstallPack";
  public static final String CDACTION_UninstallPack = "UninstallPack";
  @SafeCdAction
  public static final String CDACTION_GetPack = "GetPack";
  @SafeCdAction
  public static final String CDACTION_ListPacks = "ListPacks";
  @SafeCdAction
  public static final String CDACTION_FindRes = "FindRes";
  @SafeCdAction
  public static final String CDACTION_FindWspType = "FindWspType";
  @SafeCdAction
  public static final String CDACTION_FindWspOptions = "FindWspOptions";
  @SafeCdAction
  public static final String CDACTION_ListWspTypes = "ListWspTypes";

  public static final ReaderParamsBase READER = new ReaderParamsBase() {
    @Override
    public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
      SvcPackMgrDialog vDialog = (SvcPackMgrDialog) pDialog;
      // Options.isTrue decides the boolean flags; format must equal "XML" exactly, so "xml" still
      // gives JSON.
      vDialog.fParamAsync = Options.isTrue(pRequest.getParameter("async"));
      vDialog.fParamKey = pRequest.getParameter("key");
      vDialog.fParamLang = pRequest.getParameter("lang");
      // An empty parameter such as "minVersion=" becomes null, meaning no bound.
      vDialog.fParamMinVersion = version(pRequest.getParameter("minVersion"));
      vDialog.fParamMaxVersion = version(pRequest.getParameter("maxVersion"));
      vDialog.fParamVersion = version(pRequest.getParameter("version"));
      vDialog.fParamIncludeOptions = Options.isTrue(pRequest.getParameter("includeOptions"));
      vDialog.fParamXml = "XML".equals(pRequest.getParameter("format"));
      // The request body is taken as the pack archive only for InstallPack; other actions leave
      // fParamContent null.
      if (CDACTION_InstallPack.equals(vDialog.getCdAction())) vDialog.fParamContent = pRequest.getInputStream();
    }
  };

  protected static ScVersion version(String pVersion) {
    // Unlike the descriptor reader, an empty string also gives null here.
    return pVersion != null && !pVersion.isEmpty() ? new ScVersion(pVersion) : null;
  }

  protected boolean fParamAsync;
  protected String fParamKey;
  protected String fParamLang;
  protected ScVersion fParamMinVersion;
  protected ScVersion fParamMaxVersion;
  protected ScVersion fParamVersion;
  protected boolean fParamIncludeOptions;
  protected boolean fParamXml;
  protected InputStream fParamContent;

  /** The results: the packs, the resource, the workspace types; null when nothing was found. */
  protected List<IPack> fPacks;
  protected IRes fRes;
  protected List<? extends IWspTypeDef> fWspTypes;
  /**
   * Set only by GetPack, UninstallPack, FindRes and FindWspType; FindWspOptions and the list
   * actions leave it false whatever they return.
   */
  protected boolean fNotFound;

  public SvcPackMgrDialog(SvcPackMgr pService) {
    super(pService);
  }

  protected PackMgr packMgr() {
    return ((SvcPackMgr) fService).getPackMgr();
  }

  @Override
  public String getDefaultCdAction() {
    return CDACTION_ListPacks;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A params initializer declared in the exec frame takes precedence over READER;
    // getDialogResult does the same for the sender.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : READER;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcPackMgrSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    switch (fCdAction) {
      case CDACTION_InstallPack:
        // With async the returned pack may still be installPending.
        fPacks = List.of(packMgr().installPack(fParamContent, fParamAsync));
        break;
      case CDACTION_UninstallPack:
      case CDACTION_GetPack: {
        // fParam holds the pack id. An unknown id sets fNotFound and leaves fPacks null; a found
        // pack is uninstalled only for UninstallPack, and is returned in both cases.
        IPack vPack = packMgr().getPack(fParam);
        fNotFound = vPack == null;
        if (vPack != null) {
          if (CDACTION_UninstallPack.equals(fCdAction)) packMgr().uninstallPack(vPack);
          fPacks = List.of(vPack);
        }
        break;
      }
      case CDACTION_ListPacks:
        fPacks = packMgr().listAllPacks(null);
        break;
      case CDACTION_FindRes:
        fRes = packMgr().findRes(fParamKey, fParamLang, fParamMaxVersion, fParamMinVersion);
        fNotFound = fRes == null;
        break;
      case CDACTION_FindWspType: {
        // Arguments go max before min; false keeps packs in error out of the search.
        IWspTypeDef vDef = packMgr().findWspTypeDef(fParamKey, fParamLang, fParamMaxVersion, fParamMinVersion, false);
        fNotFound = vDef == null;
        if (vDef != null) fWspTypes = List.of(vDef);
        break;
      }
      case CDACTION_FindWspOptions: {
        // A missing version falls back to UNDEFINED_VERSION rather than null.
        fWspTypes = packMgr().findWspOptionDefForParent(fParamKey, fParamLang, fParamVersion != null ? fParamVersion : ScVersion.UNDEFINED_VERSION);
        break;
      }
      case CDACTION_ListWspTypes:
        // Copies the manager's list into a new list held by the dialog.
        fWspTypes = new ArrayList<>(packMgr().findLatestWspTypeDef(fParamIncludeOptions));
        break;
      default:
        // Unknown action codes are left to the base dialog.
        return super.xExecuteDialog();
    }
    return this;
  }
}
