/*
 * Runs one node operation on the workspace named by "param". SvcWspSrcReader fills the fParam
 * fields, xExecuteDialog checks the action, resolves the workspace and calls xExecuteAction. That
 * method looks nodes up through xResolveNodes or xFindNode and leaves them in fSrcNode or
 * fSrcNodes, which SvcWspSrcSender answers with. Any exception stops in xExecuteDialog and is kept
 * in fError and fException, and the dialog returns itself either way. UpdateCidEndPoints is a
 * compare-and-set run under a lock on the class.
 */
package eu.velvevo.wsp.service.wspsrc;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.roles.IRolesSpecifier;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The dialog of the workspace source service. "param" is the workspace code; the nodes are given
 * by "refUri" (or "refUris"). Failures are kept (getError, getException) and answered by
 * SvcWspSrcSender.
 * <ul>
 * <li>GetSrc: the node(s);</li>
 * <li>PutSrc: writes the request body as the content of the node;</li>
 * <li>CreateAirItem: a new item with the body as content, out of the tree ("/.air/&lt;id&gt;.ext"),
 * reached by its id;</li>
 * <li>MoveToAir: moves the node out of the tree, keeping (or giving) its id;</li>
 * <li>UpdateFields: writes the stored fields of "updates" (JSON object, e.g. {"srcTrashed":true});</li>
 * <li>Delete: deletes the node(s);</li>
 * <li>CopyTo, MoveTo: copies or moves the node(s) into the folder "toUri" (as "newName" for
 * one node);</li>
 * <li>UpdateCidEndPoints: sets the field "cidEndPoints" to the JSON "cidEndPoints", when its
 * current value is "expectedCidEndPoints" (JSON, absent for none); otherwise a conflict;</li>
 * <li>SetSpecifiedRoles: sets the roles of "roles": {account:{allowedRoles:[..], deniedRoles:[..]}}.</li>
 * </ul>
 */
public class SvcWspSrcDialog extends SvcDialogBase {
  /**
   * Of these actions only GetSrc is annotated SafeCdAction; each of the others changes the
   * workspace.
   */
  @SafeCdAction
  public static final String CDACTION_GetSrc = "GetSrc";
  public static final String CDACTION_PutSrc = "PutSrc";
  public static final String CDACTION_CreateAirItem = "CreateAirItem";
  public static final String CDACTION_MoveToAir = "MoveToAir";
  public static final String CDACTION_UpdateFields = "UpdateFields";
  public static final String CDACTION_Delete = "Delete";
  public static final String CDACTION_CopyTo = "CopyTo";
  public static final String CDACTION_MoveTo = "MoveTo";
  public static final String CDACTION_UpdateCidEndPoints = "UpdateCidEndPoints";
  public static final String CDACTION_SetSpecifiedRoles = "SetSpecifiedRoles";

  /** The folder of the items out of the tree. */
  public static final String AIR_FOLDER = "/.air";
  /**
   * The one field that UpdateCidEndPoints compares and replaces.
   */
  public static final String FIELD_cidEndPoints = "cidEndPoints";

  /**
   * SvcWspSrcReader sets either fParamRefUri or fParamRefUris, not both: a non-null fParamRefUris
   * switches xResolveNodes to list mode.
   */
  protected String fParamRefUri;
  protected List<String> fParamRefUris;
  protected String fParamToUri;
  protected String fParamNewName;
  protected String fParamUpdates;
  protected String fParamRoles;
  protected String fParamCidEndPoints;
  protected String fParamExpectedCidEndPoints;
  protected String fParamExt;
  /**
   * Read from the request only for PutSrc and CreateAirItem; when it is null, xContent supplies an
   * empty stream.
   */
  protected InputStream fParamContent;

  /**
   * fWorkspace is resolved before any action runs; fSrcNode and fSrcNodes hold the nodes the
   * answer is built from.
   */
  protected IHWorkspace fWorkspace;
  protected ISrcNode fSrcNode;
  protected List<ISrcNode> fSrcNodes;
  /**
   * Set in xExecuteDialog in place of rethrowing, so the sender can report the failure.
   */
  protected ILogMsg fError;
  protected Exception fException;

  public SvcWspSrcDialog(SvcWspSrc pService) {
    super(pService);
  }

  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  /** The node of the action, null when it works on several nodes. */
  public ISrcNode getSrcNode() {
    return fSrcNode;
  }

  /** The nodes of the action (null entries for the references that resolve to nothing). */
  public List<ISrcNode> getSrcNodes() {
    return fSrcNodes;
  }

  public List<String> getParamRefUris() {
    return fParamRefUris;
  }

  public ILogMsg getError() {
    return fError;
  }

  public Exception getException() {
    return fException;
  }

  @Override
  public String getDefaultCdAction() {
    return CDACTION_GetSrc;
  }

  /**
   * An initializer declared in the exec frame wins; otherwise the request parameters are read by
   * SvcWspSrcReader.
   */
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcWspSrcReader.SINGLETON;
  }

  /**
   * Likewise, a result declared in the exec frame wins over SvcWspSrcSender.
   */
  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcWspSrcSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Only the listed actions take the workspace path below; any other cdAction is handled by
    // SvcDialogBase.
    switch (fCdAction) {
      case CDACTION_GetSrc:
      case CDACTION_PutSrc:
      case CDACTION_CreateAirItem:
      case CDACTION_MoveToAir:
      case CDACTION_UpdateFields:
      case CDACTION_Delete:
      case CDACTION_CopyTo:
      case CDACTION_MoveTo:
      case CDACTION_UpdateCidEndPoints:
      case CDACTION_SetSpecifiedRoles:
        break;
      default:
        return super.xExecuteDialog();
    }
    try {
      // A null workspace is turned into an exception so that it is caught and recorded like any
      // other failure.
      fWorkspace = ((SvcWspSrc) fService).getRepository(this).getWsp(fParam, true);
      if (fWorkspace == null) throw new ScException("Unknown workspace: " + fParam);
      xExecuteAction();
    } catch (Exception e) {
      fException = e;
      // A ConcurrentModificationException, which UpdateCidEndPoints raises on a conflict, is
      // logged at Info level and anything else at Warning; the published message is kept as
      // fError.
      fError = LogMgr.publishException(e, "cdAction '%s' failed on workspace '%s'.", e instanceof ConcurrentModificationException ? ILogMsg.LogType.Info : ILogMsg.LogType.Warning, fCdAction, fParam);
    }
    // The dialog is returned whether or not the action failed; callers read getError and
    // getException to tell.
    return this;
  }

  protected void xExecuteAction() throws Exception {
    // Every reference, URI or id, is resolved from the workspace root.
    ISrcNode vRoot = fWorkspace.findNodeByUri("");
    switch (fCdAction) {
      case CDACTION_GetSrc:
        xResolveNodes(vRoot);
        break;
      case CDACTION_PutSrc:
        fSrcNode = xFindNode(vRoot, fParamRefUri);
        SrcFeatureStreams.writeFrom(fSrcNode, xContent());
        break;
      case CDACTION_CreateAirItem: {
        // The extension is kept only when it has 1 to 10 letters or digits: "xml" gives ".xml",
        // while "x.y" or an 11-character value gives no extension.
        String vExt = fParamExt != null && fParamExt.matches("[A-Za-z0-9]{1,10}") ? "." + fParamExt : "";
        ISrcNode vNode;
        // A fresh id is drawn until the path has a negative content status, which means nothing is
        // stored there yet, so an existing item is never overwritten.
        do {
          vNode = vRoot.findNodeByUri(AIR_FOLDER + "/" + com.velvevo.src.fs.SrcFsTree.newIdValue() + vExt);
        } while (vNode.getContentStatus() >= 0);
        SrcFeatureStreams.writeFrom(vNode, xContent());
        SrcFeatureIds.getOrCreateSrcId(vNode);
        fSrcNode = vNode;
        break;
      }
      case CDACTION_MoveToAir: {
        ISrcNode vNode = xFindNode(vRoot, fParamRefUri);
        // The node gets an id if it has none, and its id value becomes the new name; with the leaf
        // "doc.v2.xml" the extension ".xml" is appended.
        String vId = SrcFeatureIds.getOrCreateSrcId(vNode);
        String vName = SrcFeatureIds.extractIdValueFromSrcId(vId);
        String vLeaf = vNode.getContentName();
        // The dot must come after the first character, so a leaf such as ".cfg" keeps no
        // extension.
        if (vLeaf.lastIndexOf('.') > 0) vName += vLeaf.substring(vLeaf.lastIndexOf('.'));
        // The moved node is looked up again through xWrap so that the answer holds the workspace's
        // node.
        fSrcNode = xWrap(SrcFeatureCopyMove.moveTo(vNode, vRoot.findNodeByUri(AIR_FOLDER + "/" + vName)));
        break;
      }
      case CDACTION_UpdateFields: {
        fSrcNode = xFindNode(vRoot, fParamRefUri);
        // An absent parameter gives null, and a JSON array or scalar is not a Map; both fail the
        // check below.
        Object vUpdates = fParamUpdates != null ? new JsonParser().parseValue(fParamUpdates) : null;
        if (!(vUpdates instanceof Map)) throw new ScException("Parameter 'updates' must be a JSON object.");
        @SuppressWarnings("unchecked")
        Map<String, Object> vMap = (Map<String, Object>) vUpdates;
        SrcFeatureFields.updateFields(fSrcNode, vMap);
        break;
      }
      case CDACTION_Delete:
        xResolveNodes(vRoot);
        // Nodes are removed one by one: the first unresolved or absent one throws, and those
        // removed before it stay removed.
        for (ISrcNode vNode : fSrcNode != null ? List.of(fSrcNode) : fSrcNodes) {
          if (vNode == null || vNode.getContentStatus() < 0) throw new ScException("Source not found: " + (vNode != null ? vNode.getSrcUri() : null));
          vNode.removeSrc();
        }
        break;
      case CDACTION_CopyTo:
      case CDACTION_MoveTo: {
        xResolveNodes(vRoot);
        List<ISrcNode> vFrom = fSrcNode != null ? List.of(fSrcNode) : fSrcNodes;
        ISrcNode vToFolder = xFindNode(vRoot, fParamToUri);
        // Only a target whose status equals STATUS_FILE is rejected here; any other status goes on
        // to copyTo or moveTo.
        if (vToFolder.getContentStatus() == ISrcNode.STATUS_FILE) throw new ScException("Target is not a folder: " + vToFolder.getSrcUri());
        List<ISrcNode> vResults = new ArrayList<>();
        for (ISrcNode vNode : vFrom) {
          if (vNode == null) throw new ScException("Source not found");
          // newName is used only with exactly one source; with two refUris and a newName, each
          // node keeps its own name.
          String vName = fParamNewName != null && vFrom.size() == 1 ? fParamNewName : vNode.getContentName();
          ISrcNode vTo = vRoot.findNodeByUri(vToFolder.getSrcUri() + "/" + vName);
          vResults.add(xWrap(CDACTION_CopyTo.equals(fCdAction) ? SrcFeatureCopyMove.copyTo(vNode, vTo) : SrcFeatureCopyMove.moveTo(vNode, vTo)));
        }
        // fSrcNode is cleared so that the answer is built from the list of results, even for a
        // single source.
        fSrcNode = null;
        fSrcNodes = vResults;
        break;
      }
      case CDACTION_UpdateCidEndPoints: {
        fSrcNode = xFindNode(vRoot, fParamRefUri);
        // Locking the class object makes the read, compare and write below one step for every
        // dialog of this class, so two concurrent updates cannot both match the same expected
        // value.
        synchronized (SvcWspSrcDialog.class) {
          Object vCurrent = SrcFeatureFields.getField(fSrcNode, FIELD_cidEndPoints);
          Object vExpected = fParamExpectedCidEndPoints != null ? new JsonParser().parseValue(fParamExpectedCidEndPoints) : null;
          // Values are compared through their JSON text, so an absent expectedCidEndPoints matches
          // only a field whose value stringifies like null.
          if (!Objects.equals(JsonSerializer.stringify(vCurrent), JsonSerializer.stringify(vExpected))) {
            throw new ConcurrentModificationException("cidEndPoints of " + fSrcNode.getSrcUri() + " changed meanwhile.");
          }
          // An absent cidEndPoints parameter stores null in the field.
          Object vNew = fParamCidEndPoints != null ? new JsonParser().parseValue(fParamCidEndPoints) : null;
          SrcFeatureFields.updateFields(fSrcNode, java.util.Collections.singletonMap(FIELD_cidEndPoints, vNew));
        }
        break;
      }
      case CDACTION_SetSpecifiedRoles: {
        fSrcNode = xFindNode(vRoot, fParamRefUri);
        // Nodes without a roles specifier aspect cannot take roles and fail the action.
        IRolesSpecifier vSpec = fSrcNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
        if (vSpec == null) throw new ScException("Roles can not be specified on " + fSrcNode.getSrcUri());
        Object vRoles = fParamRoles != null ? new JsonParser().parseValue(fParamRoles) : null;
        if (!(vRoles instanceof Map)) throw new ScException("Parameter 'roles' must be a JSON object.");
        for (Map.Entry<?, ?> vEntry : ((Map<?, ?>) vRoles).entrySet()) {
          // An account whose value is not an object is treated as empty, so both of its role
          // arrays are passed as null.
          Map<?, ?> vAccount = vEntry.getValue() instanceof Map ? (Map<?, ?>) vEntry.getValue() : Map.of();
          vSpec.setSpecifiedRoles(String.valueOf(vEntry.getKey()), xStrings(vAccount.get("allowedRoles")), xStrings(vAccount.get("deniedRoles")));
        }
        break;
      }
      default:
    }
  }

  /**
   * In list mode unresolved references are kept as null entries and fSrcNode is not set; in single
   * mode an unresolved reference throws.
   */
  protected void xResolveNodes(ISrcNode pRoot) {
    if (fParamRefUris != null) {
      fSrcNodes = new ArrayList<>();
      for (String vRef : fParamRefUris) fSrcNodes.add(SrcFeatureIds.findNodeByCtIdOrRefUri(pRoot, vRef));
    } else {
      fSrcNode = xFindNode(pRoot, fParamRefUri);
    }
  }

  /** The node of a reference; an unknown id or a URI out of the tree fails. */
  protected ISrcNode xFindNode(ISrcNode pRoot, String pRef) {
    // The lookup accepts either a content id or a reference URI.
    ISrcNode vNode = SrcFeatureIds.findNodeByCtIdOrRefUri(pRoot, pRef);
    if (vNode == null) throw new ScException("Source not found: " + pRef);
    return vNode;
  }

  /** A node of the workspace tree for a node of its provider's tree. */
  protected ISrcNode xWrap(ISrcNode pNode) {
    // The node is found again by its URI in the workspace, so the result comes from the workspace
    // tree whatever tree the copy or move returned.
    return fWorkspace.findNodeByUri(pNode.getSrcUri());
  }

  protected InputStream xContent() {
    // Without a body, PutSrc and CreateAirItem write empty content.
    return fParamContent != null ? fParamContent : new ByteArrayInputStream(new byte[0]);
  }

  /**
   * Anything that is not a List gives null; items are turned to text one by one, so [3, null]
   * gives "3" and "null".
   */
  protected static String[] xStrings(Object pList) {
    if (!(pList instanceof List)) return null;
    List<String> vList = new ArrayList<>();
    for (Object vItem : (List<?>) pList) vList.add(String.valueOf(vItem));
    return vList.toArray(new String[0]);
  }
}
