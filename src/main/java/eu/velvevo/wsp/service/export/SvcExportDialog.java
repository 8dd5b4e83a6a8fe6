package eu.velvevo.wsp.service.export;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.lnk.TreeSrcNodeLnkProvider;
import com.velvevo.src.search.ISearchRequestEditable;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkDesc;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.facet.export.ExportRenamingPlan;
import eu.velvevo.facet.export.FacetExport;
import eu.velvevo.facet.export.IFacetExporter;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.impl.ItemTypeXml;
import eu.velvevo.wsp.item.impl.WspSrcNode;
import eu.velvevo.wsp.repos.wspmeta.WspMeta;
import eu.velvevo.wsp.service.importer.SvcImportDialog;
import eu.velvevo.wsp.service.wspsrc.SvcWspSrcDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The dialog of the export service. "param" is the workspace code, refUris the nodes exported
 * ("" for the whole workspace). The archive (.scar, a zip) holds the nodes at the URIs the mode
 * gives them, the items out of the tree (seen at "/~air/&lt;id value&gt;.ext") as "~air/&lt;id value&gt;.ext", and, in the scar format, the
 * files ".wspmeta" (workspace type) and ".wsporigin" (where the export comes from) when asked.
 * <ul>
 * <li>Export: answers the archive;</li>
 * <li>SendTo: posts the archive to the target (JSON: url, method, headers) through the
 * remote-content service and answers {statusCode};</li>
 * <li>CopyTo: imports the archive (mode flat) in the folder srcRefTarget of the workspace
 * wspTarget (default: the same one); Copy copies the one node to the URI srcRefTarget. Both answer
 * {wspTarget, srcUris, rejected?}.</li>
 * </ul>
 */
public class SvcExportDialog extends SvcDialogBase {
  @SafeCdAction
  public static final String CDACTION_Export = "Export";
  public static final String CDACTION_SendTo = "SendTo";
  public static final String CDACTION_Copy = "Copy";
  public static final String CDACTION_CopyTo = "CopyTo";

  /** The space of the nodes linked from outside the roots in mode rootAndRes. */
  public static final String URI_SPACE_RES = "/_res";

  /** scar: archive with the workspace files (.wspmeta, .wsporigin); zip: the contents only. */
  public enum EExportFormat {
    scar, zip
  }

  /** wspTree: nodes keep their URIs; flat: all at the root; rootAndRes: roots at the root, linked nodes under URI_SPACE_RES. */
  public enum EExportMode {
    wspTree, flat, rootAndRes
  }

  /** The references renamed by the export are written absolute or relative to their item. */
  public enum EExportLink {
    absolute, relative
  }

  /** node: the nodes asked (with their descendants); net: also the nodes their items lead to. */
  public enum EExportScope {
    node, net
  }

  protected List<String> fParamRefUris;
  protected EExportScope fParamScope = EExportScope.node;
  protected EExportMode fParamMode = EExportMode.wspTree;
  protected EExportLink fParamLink = EExportLink.absolute;
  protected EExportFormat fParamFormat = EExportFormat.scar;
  protected String fParamLinkFilter;
  protected String fParamItemFilterPredicate;
  protected Set<String> fParamLinkAbsoluteRoots;
  protected List<String> fParamAddAbsoluteRoots;
  protected boolean fParamIncludeWspMeta;
  protected boolean fParamIncludeWspOrigin;
  protected String fParamForcedRefUriOrigin;
  protected Map<String, Object> fParamTarget;
  protected String fParamWspTarget;
  protected String fParamSrcRefTarget;
  protected String fParamDownloadFileName;

  protected IHWorkspace fWsp;
  protected ISrcNode fWspRoot;
  protected List<ISrcNode> fRootNodes;
  protected Pattern fItemFilter;
  protected ILogMsg fError;
  protected HttpRespGet fRespGet;
  protected int fSendStatus;
  protected List<String> fCopiedUris;
  protected List<String> fRejected;

  public SvcExportDialog(IService pService) {
    super(pService);
  }

  //** Parameters */

  public void setParamRefUris(List<String> pRefUris) {
    fParamRefUris = pRefUris;
  }

  public void setParamScope(String pScope) {
    fParamScope = EExportScope.valueOf(pScope);
  }

  public void setParamScope(EExportScope pScope) {
    fParamScope = pScope;
  }

  public void setParamMode(String pMode) {
    fParamMode = EExportMode.valueOf(pMode);
  }

  public void setParamMode(EExportMode pMode) {
    fParamMode = pMode;
  }

  public void setParamLink(String pLink) {
    fParamLink = EExportLink.valueOf(pLink);
  }

  public void setParamLink(EExportLink pLink) {
    fParamLink = pLink;
  }

  public void setParamFormat(String pFormat) {
    fParamFormat = EExportFormat.valueOf(pFormat);
  }

  public void setParamFormat(EExportFormat pFormat) {
    fParamFormat = pFormat;
  }

  /** The link names followed in scope net (LinkNameFilter formula). */
  public void setParamLinkFilter(String pLinkFilter) {
    fParamLinkFilter = pLinkFilter;
  }

  /** A regular expression the URIs of the files exported must match. */
  public void setParamItemFilterPredicate(String pItemFilterPredicate) {
    fParamItemFilterPredicate = pItemFilterPredicate;
  }

  /** The spaces whose references stay absolute when the links are relative. */
  public void setParamLinkAbsoluteRoots(Set<String> pRoots) {
    fParamLinkAbsoluteRoots = pRoots;
  }

  public void setParamAddAbsoluteRoots(List<String> pRoots) {
    fParamAddAbsoluteRoots = pRoots;
  }

  public void setParamIncludeWspMeta(boolean pInclude) {
    fParamIncludeWspMeta = pInclude;
  }

  public void setParamIncludeWspOrigin(boolean pInclude) {
    fParamIncludeWspOrigin = pInclude;
  }

  public void setParamForcedRefUriOrigin(String pRefUri) {
    fParamForcedRefUriOrigin = pRefUri;
  }

  @SuppressWarnings("unchecked")
  public void setParamTarget(Map pTarget) {
    fParamTarget = pTarget;
  }

  public void setParamWspTarget(String pWspTarget) {
    fParamWspTarget = pWspTarget;
  }

  public void setParamSrcRefTarget(String pSrcRefTarget) {
    fParamSrcRefTarget = pSrcRefTarget;
  }

  public void setParamDownloadFileName(String pName) {
    fParamDownloadFileName = pName;
  }

  public String getParamDownloadFileName() {
    return fParamDownloadFileName;
  }

  public EExportFormat getParamFormat() {
    return fParamFormat;
  }

  //** Results */

  public ILogMsg getError() {
    return fError;
  }

  /** The archive of Export. */
  public HttpRespGet getRespGet() {
    return fRespGet;
  }

  /** The HTTP status answered by the target of SendTo. */
  public int getSendStatus() {
    return fSendStatus;
  }

  public String getParamWspTarget() {
    return fParamWspTarget != null ? fParamWspTarget : fParam;
  }

  /** The URIs the nodes were copied to by Copy and CopyTo. */
  public List<String> getCopiedUris() {
    return fCopiedUris;
  }

  public List<String> getRejected() {
    return fRejected;
  }

  @Override
  public String getDefaultCdAction() {
    return CDACTION_Export;
  }

  /** No cdAction (null or "") is the default one, which the reader reads its parameters for. */
  @Override
  public void setCdAction(String pCdAction) {
    super.setCdAction(pCdAction == null || pCdAction.isEmpty() ? getDefaultCdAction() : pCdAction);
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcExportReader.SINGLETON;
  }

  /** The sender in an exec frame; without a frame (internal call), the HttpRespGet of Export. */
  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    if (pDeclaredInExecFrame != null) return pDeclaredInExecFrame;
    return pExecFrame != null ? SvcExportSender.SINGLETON : fRespGet;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    switch (fCdAction) {
      case CDACTION_Export:
      case CDACTION_SendTo:
      case CDACTION_Copy:
      case CDACTION_CopyTo:
        break;
      default:
        return super.xExecuteDialog();
    }
    try {
      fWsp = ((SvcExport) fService).getRepository(this).getWsp(fParam, true);
      if (fWsp == null) {
        fError = new LogMsg("Workspace '" + fParam + "' unknown.");
        return this;
      }
      fWspRoot = fWsp.findNodeByUri("");
      fItemFilter = fParamItemFilterPredicate != null ? Pattern.compile(fParamItemFilterPredicate) : null;
      fRootNodes = new ArrayList<>();
      for (String vRef : fParamRefUris != null ? fParamRefUris : List.of("")) {
        ISrcNode vNode = SrcFeatureIds.findNodeByCtIdOrRefUri(fWspRoot, vRef);
        if (vNode == null) throw new ScException("Source not found: " + vRef);
        fRootNodes.add(WspSrcNode.toAirUriView(vNode));
      }
      switch (fCdAction) {
        case CDACTION_Export: {
          OutputStreamBlob vArchive = buildArchive();
          fRespGet = new HttpRespGet();
          fRespGet.setStream(vArchive);
          fRespGet.setLength(vArchive.getLength());
          fRespGet.setContentType(vArchive.getContentType());
          break;
        }
        case CDACTION_SendTo:
          xSendTo(buildArchive());
          break;
        default:
          xCopy();
      }
    } catch (Exception e) {
      fError = LogMgr.publishException(e, "cdAction '%s' failed on workspace '%s'.", ILogMsg.LogType.Warning, fCdAction, fParam);
    }
    return this;
  }

  //** Nodes and plans */

  public void checkSrcExist(ISrcNode pNode) {
    if (pNode == null || pNode.getContentStatus() < 0) throw new ScException("Source not found: " + (pNode != null ? pNode.getSrcUri() : null));
  }

  /** The nodes asked, with the nodes their items lead to in scope net. */
  public Collection<ISrcNode> getAllRootNodes() throws Exception {
    List<ISrcNode> vNodes = new ArrayList<>(fRootNodes);
    if (fParamScope == EExportScope.net) {
      Set<String> vUris = new HashSet<>();
      for (ISrcNode vNode : fRootNodes) vUris.add(vNode.getSrcUri());
      for (ISrcNode vRoot : fRootNodes) {
        ISearchRequestEditable vReq = SrcFeatureSearch.newRequest();
        vReq.setMainExpression(new LinkDesc().setStartPath(vRoot.getSrcUri()).setLinkNames(fParamLinkFilter));
        for (Iterator<ISearchResultRow> vIt = SrcFeatureSearch.executeSearch(vReq, fWspRoot); vIt.hasNext();) {
          ISrcNode vNode = vIt.next().getSrcNode();
          if (vUris.add(vNode.getSrcUri())) vNodes.add(vNode);
        }
      }
    }
    return vNodes;
  }

  /** The URI of the node in the current tree. */
  public String getLiveUri(ISrcNode pNode) {
    return pNode.getSrcUri();
  }

  /** The node as exported: its content read through the export facet of its type, with pPlan. */
  public ISrcNode createExportNode(ISrcNode pNode, IHRenamingPlan pPlan) {
    try {
      return xCreateExportNode(pNode, pPlan);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  protected ISrcNode xCreateExportNode(ISrcNode pNode, IHRenamingPlan pPlan) throws Exception {
    IWspSrc vSrc = (IWspSrc) pNode;
    IItem vItem = vSrc.getAspect(IWspSrc.ITEM_ASPECT_TYPE);
    if (vItem != null) {
      IFacetExporter vFacet = (IFacetExporter) vItem.getItemType().getFacet(((SvcExport) fService).getCodeModuleExport(this));
      if (vFacet != null) return vFacet.exportItem(pPlan, vSrc, null);
    }
    if (pNode.getContentStatus() == ISrcNode.STATUS_FOLDER) {
      // The items below a space are exported through the facet of their type.
      FacetExport vFacet = (FacetExport) ItemTypeXml.SINGLETON.getFacet(((SvcExport) fService).getCodeModuleExport(this));
      return vFacet.new SrcNodeRenamedStreams(pNode, pPlan);
    }
    return pNode;
  }

  protected Set<String> xExceptRelativeRoots() {
    Set<String> vRoots = new HashSet<>();
    if (fParamLinkAbsoluteRoots != null) vRoots.addAll(fParamLinkAbsoluteRoots);
    if (fParamAddAbsoluteRoots != null) vRoots.addAll(fParamAddAbsoluteRoots);
    return vRoots.isEmpty() ? null : vRoots;
  }

  /** The exported nodes by their URI in the archive. */
  protected TreeSrcNodeLnkProvider xComputeTree(EExportMode pMode) throws Exception {
    boolean vRelative = fParamLink == EExportLink.relative;
    switch (pMode) {
      case flat:
        return new FlatRenamingPlan(fWspRoot, vRelative, xExceptRelativeRoots()).computePlan(new ArrayList<>(getAllRootNodes()), this);
      case rootAndRes:
        return new RootAndResRenamingPlan(fWspRoot, vRelative, xExceptRelativeRoots()).computePlan(this, URI_SPACE_RES);
      default: {
        ExportRenamingPlan vPlan = new ExportRenamingPlan(fWspRoot, vRelative, xExceptRelativeRoots());
        TreeSrcNodeLnkProvider vTree = new TreeSrcNodeLnkProvider();
        List<ISrcNode> vNodes = new ArrayList<>(getAllRootNodes());
        for (ISrcNode vNode : vNodes) {
          checkSrcExist(vNode);
          String vUri = vNode.getSrcUri();
          boolean vInOther = false;
          for (ISrcNode vOther : vNodes) vInOther |= SrcFeatureUris.isAncestor(vOther.getSrcUri(), vUri);
          if (!vInOther && !vTree.getLeaves().containsKey(vUri)) vTree.addLeaf(vUri, createExportNode(vNode, vPlan));
        }
        if (vNodes.stream().anyMatch(vN -> vN.getSrcUri().isEmpty())) {
          // The whole workspace, with its items out of the tree (not listed among the children).
          for (ISrcNode vAir : fWspRoot.findNodeByUri(SvcWspSrcDialog.AIR_FOLDER).listChildrenNodes(null)) {
            vAir = WspSrcNode.toAirUriView(vAir);
            if (!vTree.getLeaves().containsKey(vAir.getSrcUri())) vTree.addLeaf(vAir.getSrcUri(), createExportNode(vAir, vPlan));
          }
        }
        return vTree;
      }
    }
  }

  /** The archive of the nodes asked. */
  public OutputStreamBlob buildArchive() throws Exception {
    return xBuildArchive(xComputeTree(fParamMode), fParamFormat);
  }

  protected OutputStreamBlob xBuildArchive(TreeSrcNodeLnkProvider pTree, EExportFormat pFormat) throws Exception {
    OutputStreamBlob vBlob = new OutputStreamBlob();
    vBlob.setContentType(pFormat == EExportFormat.scar ? "application/x-scar" : "application/zip");
    try (ZipOutputStream vZip = new ZipOutputStream(vBlob, StandardCharsets.UTF_8)) {
      if (pFormat == EExportFormat.scar) {
        if (fParamIncludeWspMeta) {
          WspMeta vMeta = fWsp.getWspDefinition().buildWspMeta();
          StringBuilder vXml = new StringBuilder();
          vMeta.writeXml(new XmlWriterAppendable(vXml));
          xPutEntry(vZip, ".wspmeta", vXml.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (fParamForcedRefUriOrigin != null || fParamIncludeWspOrigin) {
          String vOrigin = fParamForcedRefUriOrigin != null ? fParamForcedRefUriOrigin : SrcFeatureIds.getRefUri(fRootNodes.get(0));
          StringBuilder vXml = new StringBuilder();
          XmlWriterAppendable vWriter = new XmlWriterAppendable(vXml);
          vWriter.writeOpenTag("wspOrigin");
          vWriter.writeStartTag("root");
          vWriter.writeAttribute("wsp", fWsp.hGetCodeWorkspace());
          vWriter.writeAttribute("srcUri", vOrigin);
          vWriter.writeEndEmptyTag();
          vWriter.writeCloseTag("wspOrigin");
          xPutEntry(vZip, ".wsporigin", vXml.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      Set<String> vDone = new HashSet<>();
      for (Map.Entry<String, ISrcNode> vLeaf : pTree.getLeaves().entrySet()) {
        xZipNode(vZip, vLeaf.getValue(), xEntryName(vLeaf.getKey(), vLeaf.getValue()), vDone);
      }
    }
    return vBlob;
  }

  /** The name in the archive of a node placed at pUri ("~air/&lt;id value&gt;.ext" for an item out of the tree). */
  protected String xEntryName(String pUri, ISrcNode pNode) {
    return pUri.isEmpty() ? "" : pUri.substring(1);
  }

  protected void xZipNode(ZipOutputStream pZip, ISrcNode pNode, String pName, Set<String> pDone) throws Exception {
    if (pNode.getContentStatus() == ISrcNode.STATUS_FOLDER) {
      if (!pName.isEmpty() && pDone.add(pName + "/")) {
        pZip.putNextEntry(new ZipEntry(pName + "/"));
        pZip.closeEntry();
      }
      for (ISrcNode vChild : pNode.listChildrenNodes(null)) {
        xZipNode(pZip, vChild, (pName.isEmpty() ? "" : pName + "/") + vChild.getContentName(), pDone);
      }
    } else if (pNode.getContentStatus() == ISrcNode.STATUS_FILE) {
      if (fItemFilter != null && !fItemFilter.matcher(pNode.getSrcUri()).find()) return;
      if (!pDone.add(pName)) return;
      pZip.putNextEntry(new ZipEntry(pName));
      try (InputStream vIn = pNode.newInputStream(false)) {
        if (vIn != null) vIn.transferTo(pZip);
      }
      pZip.closeEntry();
    }
  }

  protected void xPutEntry(ZipOutputStream pZip, String pName, byte[] pBytes) throws Exception {
    pZip.putNextEntry(new ZipEntry(pName));
    pZip.write(pBytes);
    pZip.closeEntry();
  }

  //** SendTo */

  protected void xSendTo(OutputStreamBlob pArchive) throws Exception {
    SvcExport vSvc = (SvcExport) fService;
    Map<String, Object> vTarget = new LinkedHashMap<>();
    if (fParamTarget != null) vTarget.putAll(fParamTarget);
    if (vSvc.getParamTargetOverride() != null) vTarget.putAll(vSvc.getParamTargetOverride());
    if (vSvc.getSendContent() == null) throw new ScException("No remote-content service to send with.");
    fSendStatus = vSvc.getSendContent().send(vTarget, pArchive);
  }

  //** Copy */

  protected void xCopy() throws Exception {
    if (fParamSrcRefTarget == null) throw new ScException("Parameter 'srcRefTarget' is missing.");
    FlatRenamingPlan vPlan = new FlatRenamingPlan(fWspRoot, fParamLink == EExportLink.relative, xExceptRelativeRoots());
    TreeSrcNodeLnkProvider vTree = new TreeSrcNodeLnkProvider();
    if (CDACTION_Copy.equals(fCdAction)) {
      if (fRootNodes.size() != 1) throw new ScException("Copy takes one node.");
      checkSrcExist(fRootNodes.get(0));
      vTree = vPlan.computePlanSingleCopy(fRootNodes.get(0), fParamSrcRefTarget, this);
    } else {
      // Each node goes into the folder srcRefTarget under its name (numbered when two have the
      // same); the references between the nodes copied follow them, the others stay.
      TreeSrcNodeLnkProvider vNames = new TreeSrcNodeLnkProvider();
      for (ISrcNode vNode : getAllRootNodes()) {
        checkSrcExist(vNode);
        String vName = FlatRenamingPlan.findUniqueUri(vNames, vNode);
        vNames.addLeaf(vName, vNode);
        vTree.addLeaf(fParamSrcRefTarget + vName, vPlan.computePlanSingleCopy(vNode, fParamSrcRefTarget + vName, this).getLeaves().get(fParamSrcRefTarget + vName));
      }
    }
    OutputStreamBlob vArchive = xBuildArchive(vTree, EExportFormat.zip);
    IService vSvcImport = getUniverse().getService("import");
    if (vSvcImport == null) throw new ScException("No import service to copy with.");
    SvcImportDialog vImport = (SvcImportDialog) vSvcImport.newDialog();
    vImport.setCdAction(SvcImportDialog.CDACTION_Import);
    vImport.setParamWspTarget(getParamWspTarget());
    vImport.setParamRefUriTarget("");
    vImport.setParamReplaceTarget(true);
    try (InputStream vIn = vArchive.newInputStream()) {
      vImport.setParamStream(vIn);
      vImport.executeDialog();
    }
    if (vImport.getError() != null) throw new ScException(vImport.getError().getMessage());
    fRejected = vImport.getSrcUriRejected();
    fCopiedUris = new ArrayList<>();
    for (String vUri : vTree.getLeaves().keySet()) {
      if (fRejected == null || !fRejected.contains(vUri)) fCopiedUris.add(vUri);
    }
  }
}
