/*
 * Turns the outcome of a source-node dialog into an HTTP response, choosing the body by the
 * dialog's action and, for the node actions, by the request's "format" parameter. Field output
 * goes through two writeFields overloads, one for JSON and one for XML. Both share one fields
 * collector that is reset and refilled for each node, and both recurse into children by depth or
 * by target URIs. The itemNetJson format walks the item link network depth-first on a stack of
 * Stop records, keeps a bounded set of tracks for each matched target, then writes those tracks
 * with their intermediate items. Other formats stream the content, report a local file path, list
 * roles per user or list item problems.
 */
package eu.velvevo.wsp.service.wspsrc;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HReqItNetBase;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.roles.IRolesSpecifier;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchRequestCompiled;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.execframe.httpservlet.cors.CorsBase;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.item.ISubItemSrc;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.LinkNameFilter;
import eu.velvevo.wsp.item.impl.SrcNodeSubItem;

import java.io.StringReader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcWspSrcSender extends SenderHttpResponseBase {

  /**
   * When this trace point is enabled, a failed transform in the stream format publishes its
   * exception; otherwise the exception is removed from the log manager and only the 422 status
   * remains.
   */
  public static final TracePoint TRACE_transformFailure  = TraceMgr.register("eu.velvevo.wsp.service.wspsrc.SvcWspSrcSender/transformFailure");

  /**
   * The class declares no instance fields, so this one shared instance can serve every request.
   */
  public static final SvcWspSrcSender SINGLETON = new SvcWspSrcSender();
  /**
   * Response header that carries the JSON of the requested fields alongside a streamed content
   * body.
   */
  protected static final String HEADER_SCFIELDS = "X-SCFIELDS";

  /**
   * Splits the "targets" parameter. Each target names a URI whose ancestors get their children
   * written whatever the depth.
   */
  protected static Pattern sTargetSeparator = Pattern.compile(";");

  /**
   * Dispatches on the action code. The node actions (GetSrc to Delete) go on to the format switch.
   * UpdateCidEndPoints, SetSpecifiedRoles and CopyTo/MoveTo have their own bodies, and any other
   * action gets an empty body. Every branch answers with a 500 first when the dialog carries an
   * error, except that a ConcurrentModificationException in UpdateCidEndPoints gives a 409.
   */
  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcWspSrcDialog vDialog = (SvcWspSrcDialog)pDialog;
    ISrcNode vSrcNode;
    IDatasCollector vFields;
    switch (vDialog.getCdAction()) {
      case "GetSrc":
      case "CreateAirItem":
      case "MoveToAir":
      case "PutSrc":
      case "UpdateFields":
      case "Delete":{
        // The error check comes before any header or body is written, so the 500 replaces the
        // normal output entirely.
        if(vDialog.getError() != null) {
          sendError500(vDialog.getError(), pResp);
        } else {
          vSrcNode = vDialog.getSrcNode();
          String vFormat = pReq.getParameter("format");
          // A missing format or "JSON" skips every format branch and falls through to the JSON
          // field output after this block. Each other known format ends with its own break.
          if(vFormat != null && !vFormat.equals("JSON")) {
            if(vFormat.equals("XML")) {
              int vDepth = 0;
              String vDepthStr = pReq.getParameter("depth");
              if(vDepthStr != null && vDepthStr.length() > 0) {
                // Integer.parseInt throws NumberFormatException on a non-numeric value, so a bad
                // "depth" fails the whole response. An absent or empty value keeps depth 0, which
                // writes only the node itself unless targets apply.
                vDepth = Integer.parseInt(vDepthStr);
              }
              String vTargetsStr = pReq.getParameter("targets");
              String[] vTargets = null;
              if(vTargetsStr != null && vTargetsStr.length() > 0) {
                // With limit 0 the split drops trailing empty strings, so "/a;/b;" gives ["/a",
                // "/b"].
                vTargets = sTargetSeparator.split(vTargetsStr, 0);
              }              
              pResp.setContentType("text/xml; charset=UTF-8");
              try(IXmlWriter vXmlWriter = getXmlWriterUTF8(pResp, true)) {
                String vFieldKeys = pReq.getParameter("fields");
                vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
                // A null single node means the dialog handled several URIs. The list is written as
                // a "list" element holding one entry per requested reference URI.
                if(vSrcNode == null) {
                  List<ISrcNode> vSrcNodes = vDialog.getSrcNodes();
                  if(vSrcNodes == null) {
                    sendError500(null, pResp);
                    return;
                  }
                  List<String> vRefUris = vDialog.getParamRefUris();
                  vXmlWriter.writeOpenTag("list");
                  // The loop bound comes from the reference URI list while the nodes are read from
                  // getSrcNodes, so index i pairs each requested URI with its node.
                  for(int i = 0; i < vRefUris.size(); i++) {
                    vSrcNode = vSrcNodes.get(i);
                    if(vSrcNode != null) {
                      // The collector is shared across nodes, so it is emptied before each fill;
                      // otherwise one node's values would leak into the next entry.
                      vFields.resetDatas();
                      SrcFeatureFields.fillFields(vSrcNode, vFields);
                      writeFields(vSrcNode, vFields, vXmlWriter, vDepth, vTargets);
                    } else {
                      // An empty entry keeps output positions aligned with the requested URIs. The
                      // null written in the JSON list does the same.
                      vXmlWriter.writeEmptyTag("entry");
                    }
                  }
                  vXmlWriter.writeCloseTag("list");
                } else {
                  SrcFeatureFields.fillFields(vSrcNode, vFields);
                  writeFields(vSrcNode, vFields, vXmlWriter, vDepth, vTargets);
                }
              }
              break;
            }
            if(vFormat.equals("stream")) {
              if(vSrcNode == null) {
                sendError500(vDialog.getError(), pResp);
                return;
              }
              String vFieldKeys = pReq.getParameter("fields");
              // Fields are only computed when asked for. They travel as a JSON header so the body
              // can remain the raw content stream.
              if(vFieldKeys != null) {
                vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
                SrcFeatureFields.fillFields(vSrcNode, vFields);
                JsonSerializer vJson = new JsonSerializer();
                // The JSON is restricted to ASCII because it is placed in an HTTP header value.
                vJson.setRestrictASCIIChars(true);
                writeFields(vSrcNode, vFields, vJson, 0, null);
                // Lists the header as exposed for CORS, so browser scripts on another origin can
                // read it.
                CorsBase.addExposeHeader(HEADER_SCFIELDS, pReq, pResp);
                pResp.addHeader(HEADER_SCFIELDS, vJson.getAppendable().toString());
              }
              // A trashed node is hidden only when "srcTrashed" is explicitly false; any other
              // value still streams the content. Presence of the "204" parameter picks 204 instead
              // of 404 here and in the other not-found cases below.
              if(Options.isFalse(pReq.getParameter("srcTrashed")) && SrcFeatureFields.getField(vSrcNode, SrcFeatureHistory.DATAKEY_SRCTRASHED) == Boolean.TRUE) {
                pResp.setStatus(pReq.getParameter("204") != null ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_NOT_FOUND);
              } else {
                String vContentType;
                String vTransform = pReq.getParameter("transform");
                if(vTransform != null) {
                  // The "transform" value is parsed as a query string of transform parameters, and
                  // the transformed node then replaces the original for the content type, length,
                  // status and stream that follow.
                  TfmParams vParams = TfmParams.newTfmParamsByQueryString(vTransform,"UTF-8");
                  try {
                    vSrcNode = SrcFeatureTransform.transformAsNode(vSrcNode, vParams, false);
                  } catch(Exception e) {
                    // 422 signals that the request was understood but the content could not be
                    // transformed; no body is written.
                    pResp.setStatus(422);
                    if(TRACE_transformFailure.isEnabled()) {
                      LogMgr.publishException(e);
                    } else {
                      LogMgr.removeException(e);
                    }
                    return;
                  }
                  if(vSrcNode == null) {
                    pResp.setStatus(pReq.getParameter("204") != null ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_NOT_FOUND);
                    return;
                  }
                  vContentType = vSrcNode.getContentType();
                } else {
                  vContentType = vSrcNode.getContentType();
                  // Probing by URI only happens for an untransformed node that has no content type
                  // and only when "probeContentType" is true. For example, a URI ending in a known
                  // extension gets the MIME type the default MIME manager maps to it.
                  if(vContentType == null && Options.isTrue(pReq.getParameter("probeContentType"))) {
                    vContentType = MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vSrcNode.getSrcUri());
                  }
                }
                // The size is read from the node that is actually sent, which is the transformed
                // one when a transform was requested.
                long vLen = vSrcNode.getContentSize();
                if(vLen == 0) {
                  int vSt = vSrcNode.getContentStatus();
                  // An empty content is only sent for a file or a folder.
                  if(vSt != ISrcNode.STATUS_FILE && vSt != ISrcNode.STATUS_FOLDER) {
                    pResp.setStatus(pReq.getParameter("204") != null ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_NOT_FOUND);
                    return;
                  }
                }
                // HttpRespGet writes the stream with the given length, type and last-modified
                // date. That date comes from getTreeLastModif rather than from the node's own
                // date.
                HttpRespGet vResult = new HttpRespGet();
                vResult.setStream(SrcFeatureStreams.wrapSrcAsBlob(vSrcNode));
                vResult.setLength(vLen);
                if(vContentType != null) {
                  vResult.setContentType(vContentType);
                }
                vResult.setLastModifDate(vSrcNode.getTreeLastModif());
                vResult.sendDialogResult(vDialog, pReq, pResp);
              }
              break;
            }
            if(vFormat.equals("filePath")) {
              if(vSrcNode == null) {
                sendError500(vDialog.getError(), pResp);
                return;
              }
              // In server mode a local file path is refused with 403; otherwise the path is sent
              // as plain text, or 204/404 when the node has none.
              if(vDialog.getWorkspace().hGetRepository().isServerMode()) {
                pResp.setStatus(HttpServletResponse.SC_FORBIDDEN);
              } else {
                String vFilePath = SrcFeatureAlternateUrl.getFilePath(vSrcNode);
                if(vFilePath == null) {
                  pResp.setStatus(pReq.getParameter("204") != null ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_NOT_FOUND);
                } else {
                  pResp.setContentType("text/plain; charset=UTF-8");
                  try(Writer vWriter = getWriterUTF8(pResp)){
                    vWriter.write(vFilePath);
                  }
                }
              }
              break;
            }
            if(vFormat.equals("specifiedRoles")) {
              writeSpecifiedRoles(vDialog, vSrcNode, pReq, pResp);
              break;
            }
            if(vFormat.equals("itemNetJson")) {
              writeItemNetJson(vDialog, vSrcNode, pReq, pResp);
              break;
            }
            if(vFormat.equals("itemInfo")) {
              boolean vAllProblems = Options.isTrue(pReq.getParameter("allProblems"));
              writeItemInfo(vDialog, vSrcNode, pReq, pResp, vAllProblems);
              break;
            }
            // An unknown format is logged as a warning and answered with a bare 500.
            LogMgr.publishException("Format unknown : "+vFormat, ILogMsg.LogType.Warning);
            sendError500(null, pResp);
            break;
          }
          String vFieldKeys = pReq.getParameter("fields");
          // Without "fields" the action only reports success with a simple 200.
          if(vFieldKeys == null) {
            sendSimpleStatus(HttpServletResponse.SC_OK, pResp);
          } else {
            int vDepth = 0;
            String vDepthStr = pReq.getParameter("depth");
            if(vDepthStr != null && vDepthStr.length() > 0) {
              vDepth = Integer.parseInt(vDepthStr);
            }
            String vTargetsStr = pReq.getParameter("targets");
            String[] vTargets = null;
            if(vTargetsStr != null && vTargetsStr.length() > 0) {
              vTargets = sTargetSeparator.split(vTargetsStr, 0);
            }            
            pResp.setContentType("application/json; charset=UTF-8");
            try (Writer vWriter = getWriterUTF8(pResp)){
              IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
              vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
              // Several nodes are written as a JSON array in the dialog's order, with null for a
              // node that could not be resolved.
              if(vSrcNode == null) {
                List<ISrcNode> vSrcNodes = vDialog.getSrcNodes();
                if(vSrcNodes == null) {
                  sendError500(null, pResp);
                  return;
                }
                vJsonWriter.startArray();
                for(int i = 0; i < vSrcNodes.size(); i++) {
                  vSrcNode = vSrcNodes.get(i);
                  if(vSrcNode != null) {
                    vFields.resetDatas();
                    SrcFeatureFields.fillFields(vSrcNode, vFields);
                    writeFields(vSrcNode, vFields, vJsonWriter, vDepth, vTargets);
                  } else {
                    vJsonWriter.valNull();
                  }
                }
                vJsonWriter.endArray();
              } else {
                // Any value of "forceId" creates the node's id when missing. This happens before
                // the fields are filled, so the new id can appear in the output.
                if(pReq.getParameter("forceId") != null) {
                  SrcFeatureIds.getOrCreateSrcId(vSrcNode);
                }
                SrcFeatureFields.fillFields(vSrcNode, vFields);
                writeFields(vSrcNode, vFields, vJsonWriter, vDepth, vTargets);
              }
            }
          }
        }
        break;
      }
      case "UpdateCidEndPoints":{
        // A ConcurrentModificationException is not treated as a failure. The node's current fields
        // are still sent so the caller can see the state that won.
        if(vDialog.getError() != null && !(vDialog.getException() instanceof ConcurrentModificationException)) {
          sendError500(vDialog.getError(), pResp);
        } else {
          if(vDialog.getError() != null) {
            // The 409 is set before the writer is obtained, because the status can no longer
            // change once the body starts being committed.
            pResp.setStatus(HttpServletResponse.SC_CONFLICT);
          }
          vSrcNode = vDialog.getSrcNode();
          pResp.setContentType("application/json; charset=UTF-8");
          try (Writer vWriter = getWriterUTF8(pResp)){
            IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
            String vFieldKeys = pReq.getParameter("fields");
            vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
            // Depth 0 and no targets: only this node's fields are written, never its children.
            SrcFeatureFields.fillFields(vSrcNode, vFields);
            writeFields(vSrcNode, vFields, vJsonWriter, 0, null);
          }
        }
        break;
      }      
      case "SetSpecifiedRoles":{
        if(vDialog.getError() != null) {
          sendError500(vDialog.getError(), pResp);
        } else {
          vSrcNode = vDialog.getSrcNode();
          writeSpecifiedRoles(vDialog, vSrcNode, pReq, pResp);
        }
        break;
      }
      case "CopyTo":
      case "MoveTo":{
        if(vDialog.getError() != null) {
          sendError500(vDialog.getError(), pResp);
        } else {
          pResp.setContentType("text/plain; charset=UTF-8");
          try(Writer vWriter = getWriterUTF8(pResp)){
            List<ISrcNode> vSrcNodes = vDialog.getSrcNodes();
            // URIs are joined with tabs and no trailing tab; three nodes give "u1\tu2\tu3".
            int vLastIndex = vSrcNodes.size() - 1;
            for(int i = 0; i <= vLastIndex; i++) {
              vSrcNode = vSrcNodes.get(i);
              vWriter.write(vSrcNode.getSrcUri());
              if(i < vLastIndex) {
                vWriter.write('\t');
              }
            }
          }
        }
        break;
      }
      default:{
        if(vDialog.getError() != null) {
          sendError500(vDialog.getError(), pResp);
        } else {
          // Actions not listed above answer with an empty plain-text body on success.
          pResp.setContentType("text/plain");
          pResp.setContentLength(0);
        }
        break;
      }
    }
  }
  
  /**
   * Writes one JSON object keyed by account, for the accounts in the tab-separated "forUser"
   * parameter or else for every user the node's role specifier declares. The thread user is saved
   * and restored around the loop because writeRolesFor temporarily switches it. The writer is
   * closed in the finally block even when writing fails.
   */
  protected void writeSpecifiedRoles(SvcWspSrcDialog pDialog, ISrcNode pSrcNode, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    if(pSrcNode == null) {
      sendError500(pDialog.getError(), pResp);
      return;
    }
    pResp.setContentType("application/json; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    IRolesSpecifier vRoleSpecifier = pSrcNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
    IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
    String vForUser = pReq.getParameter("forUser");
    try {
      vJsonWriter.startObject();
      IUser vCurrentUser = ThreadUser.getUser();
      try {
        IUniverse vUniverse = pDialog.getUniverse();
        if(vForUser != null) {
          // For example, "alice\tbob" yields two keys in the order given; a repeated account is
          // written twice.
          String[] vUsersList = vForUser.split("\t");
          for(String vAccount: vUsersList) {
            writeRolesFor(vAccount, pSrcNode, vRoleSpecifier, vUniverse, vJsonWriter);
          }
        } else {
          for(String vAccount: vRoleSpecifier.getDeclaredUsers()) {
            writeRolesFor(vAccount, pSrcNode, vRoleSpecifier, vUniverse, vJsonWriter);
          }
        }
      } finally {
        ThreadUser.setUser(vCurrentUser);
      }
      vJsonWriter.endObject();
    } finally {
      vWriter.close();
    }
  }
  
  /**
   * Writes the explicit allowed and denied roles for the account. The inherited roles are only
   * computed when the account resolves to a user in the universe, because that computation runs as
   * that user. An unknown account gets "userUnknown": true instead.
   */
  protected void writeRolesFor(String pAccount, ISrcNode pSrcNode, IRolesSpecifier pRoleSpecifier, IUniverse pUniverse, IJsonSerializer pJsonWriter) throws Exception {
    pJsonWriter.key(pAccount).startObject();
    pJsonWriter.key("allowedRoles").valArray(pRoleSpecifier.getAllowedRoles(pAccount));
    pJsonWriter.key("deniedRoles").valArray(pRoleSpecifier.getDeniedRoles(pAccount));
    IUser vUser = pUniverse.getUserMgr().getUser(pAccount);
    if(vUser != null) {
      IUser vCurrentUser = ThreadUser.getUser();
      try {
        // The inherited roles depend on the thread user, so it is set to the queried user and
        // always restored in the finally block, even when the computation throws.
        ThreadUser.setUser(vUser);
        pJsonWriter.key("inheritedRoles").valArray(SrcFeatureRoles.getInheritedRolesForEdit(pSrcNode));
      } finally {
        ThreadUser.setUser(vCurrentUser);
      }
    } else {
      pJsonWriter.key("userUnknown").valBoolean(true);
    }
    pJsonWriter.endObject();
  }

  /**
   * Writes the collector's current data as one JSON object and appends a "ch" array of child
   * objects when recursion applies. The parent's values are written before the loop because each
   * child resets and refills the same collector, which wipes the parent's data.
   */
  protected void writeFields(ISrcNode pNode, IDatasCollector pFields, IJsonSerializer pJsonWriter, int pDepth, String[] pUriTargets) throws Exception {
   pJsonWriter.startObject();
    pFields.startIterate();
    for(String vKey = pFields.nextDataKey(); vKey != null; vKey = pFields.nextDataKey()) {
      Object vValue = pFields.getData(vKey);
      // Null values are left out, so a field missing on a node does not appear as a key.
      if(vValue != null) {
        pJsonWriter.key(vKey).val(vValue);
      }
    }
    // Children are expanded while depth is positive, or regardless of depth when
    // SrcFeatureUris.isAncestor accepts this node's URI against one of the targets. For example,
    // depth 1 expands the node and writes its children without their own children.
    if(pDepth > 0 || isInTargets(pNode.getSrcUri(), pUriTargets)) {
      List<ISrcNode> vCh = pNode.listChildrenNodes(null);
      // A node without children gets no "ch" key at all, rather than an empty array.
      if(vCh != null && vCh.size() > 0) {
        pJsonWriter.key("ch").startArray();
        for(ISrcNode vNode : vCh) {
          try {
            pFields.resetDatas();
            SrcFeatureFields.fillFields(vNode, pFields);
          } catch(Exception e) {
            LogMgr.publishException(e, "Build srcFields failed for child : " + vNode.getSrcUri());
            // A child whose fields cannot be built is logged and left out; its siblings are still
            // written.
            continue;
          }
          // The depth can go negative here; target matching alone still drives expansion below
          // that point.
          writeFields(vNode, pFields, pJsonWriter, pDepth - 1, pUriTargets);
        }
        pJsonWriter.endArray();
      }
    }
    pJsonWriter.endObject();
  }

  /**
   * Builds the XML form of writeFields. Each node is an "entry" element whose fields become
   * attributes, with child entries nested inside. Attributes must be written before
   * writeEndOpenTag, so fields come first and children after.
   */
  protected void writeFields(ISrcNode pNode, IDatasCollector pFields, IXmlWriter pWriter, int pDepth, String[] pUriTargets) throws Exception {
    pWriter.writeStartTag("entry");
    pFields.startIterate();
    for(String vKey = pFields.nextDataKey(); vKey != null; vKey = pFields.nextDataKey()) {
      Object vValue = pFields.getData(vKey);
      if(vValue != null) {
        // Structured values (arrays, collections, maps and JSON-aware objects) are stored as a
        // JSON string in the attribute. Other values use toString.
        if(vValue.getClass().isArray() || vValue instanceof Collection || vValue instanceof Map || vValue instanceof IJsonisable) {
          pWriter.writeAttribute(vKey, new JsonSerializer().val(vValue).getAppendable().toString());
        } else {
          pWriter.writeAttribute(vKey, vValue.toString());
        }
      }
    }
    if(pDepth > 0 || isInTargets(pNode.getSrcUri(), pUriTargets)) {
      List<ISrcNode> vCh = pNode.listChildrenNodes(null);
      if(vCh != null && vCh.size() > 0) {
        // The start tag is closed as a normal open tag only when there are children to nest; every
        // other case ends the entry as an empty tag.
        pWriter.writeEndOpenTag();
        for(ISrcNode vNode : vCh) {
          try {
            pFields.resetDatas();
            SrcFeatureFields.fillFields(vNode, pFields);
            writeFields(vNode, pFields, pWriter, pDepth - 1, pUriTargets);
          } catch(Exception e) {
            LogMgr.publishException(e, "Build srcFields failed for child : " + vNode.getSrcUri());
          }
        }
        pWriter.writeCloseTag("entry");
      } else {
        pWriter.writeEndEmptyTag();
      }
    } else {
      pWriter.writeEndEmptyTag();
    }
  }

  /**
   * Node of a singly linked list that counts how often each other link name occurs among pointers
   * to the same destination.
   */
  protected static class OtherLinkName {
    protected String fName;
    protected int fCount;
    protected OtherLinkName fNext;
  }

  /**
   * Two pointers match when their destination URI is the same object; with sub-item granularity,
   * their destination sub-item ids and source sub-items must also match. Without sub-item
   * granularity, the destination alone decides.
   */
  protected boolean isSameDestAndFrom(HItemDefVersNet.HPointer pPointer, HItemDefVersNet.HPointer pOther, boolean pGranSubItem) {
    if(pPointer.fUriDest != pOther.fUriDest) {
      return false;
    }
    return pGranSubItem ? Objects.equals(pPointer.fSubItemIdDest, pOther.fSubItemIdDest) && pPointer.fSubItemFrom == pOther.fSubItemFrom : true;
  }

  /**
   * Counts link names over this pointer and the pointers that follow it in the item network,
   * keeping only those that match it by isSameDestAndFrom. It then writes an object mapping each
   * name to its count. Only later pointers are scanned, so the counts are complete only when the
   * given pointer is the first one to its destination.
   */
  protected void writeItemNetMergedLinkNames(HItemDefVersNet pItNet, HItemDefVersNet.HPointer pPointer, boolean pGranSubItem, IJsonSerializer pJsonWriter) throws Exception {
    HItemDefVersNet.HPointer vNextP = pPointer.fNextPointer;
    int vCountThisName = 1;
    OtherLinkName vOtherLinks = null;
    while(vNextP != null) {
      if(isSameDestAndFrom(vNextP, pPointer, pGranSubItem)) {
        // Names are compared by reference. A pointer carrying the given pointer's own name only
        // increments vCountThisName.
        if(vNextP.fName != pPointer.fName) {
          OtherLinkName vOther;
          for(vOther = vOtherLinks; vOther != null; vOther = vOther.fNext) {
            if(vOther.fName == vNextP.fName) {
              vOther.fCount++;
              break;
            }
          }
          if(vOther == null) {
            // New names are put at the head of the list, so they are written in reverse order of
            // first appearance.
            vOther = new OtherLinkName();
            vOther.fName = vNextP.fName;
            vOther.fCount = 1;
            vOther.fNext = vOtherLinks;
            vOtherLinks = vOther;
          }
        } else {
          vCountThisName++;
        }
      }
      vNextP = vNextP.fNextPointer;
    }

    // The pointer's own name is written last. Own name "a" followed by matching names "b", "a",
    // "c", "b" gives {"c":1, "b":2, "a":2}.
    pJsonWriter.startObject();
    for(OtherLinkName vOther = vOtherLinks; vOther != null; vOther = vOther.fNext) {
      pJsonWriter.key(vOther.fName).valNumber(vOther.fCount);
    }
    pJsonWriter.key(pPointer.fName).valNumber(vCountThisName);
    pJsonWriter.endObject();
  }

  /**
   * Resolves the pointer's destination in the workspace, wrapping it as a sub-item node when
   * sub-item granularity is on and the pointer names a destination sub-item.
   */
  protected ISrcNode buildDestNode(IHWorkspace pWsp, HItemDefVersNet.HPointer pPointer, boolean pGranSubItem) {
    ISrcNode vNode = pWsp.findNodeByUri(pPointer.fUriDest);
    return pGranSubItem && pPointer.fSubItemIdDest != null ? new SrcNodeSubItem(vNode, pPointer.fSubItemIdDest) : vNode;
  }

  /**
   * One level of the depth-first walk. It holds the item network being scanned, the pointer
   * reached in it and the destination node that pointer led to. A track is an array of cloned
   * Stops from the start item to a match.
   */
  public static class Stop implements Cloneable {
    protected HItemDefVersNet fItemNet;
    public HItemDefVersNet.HPointer fCurrentPointer;
    public ISrcNode fCurrentItem;

    /**
     * Checks only the stops below pStackSize, that is, the items already on the current path. The
     * pointer being tested belongs to the stop at pStackSize.
     */
    public static boolean isInCycle(Stop[] pStack, int pStackSize, String pSrcUri) {
      for(int i = 0; i < pStackSize; i++) {
        if(pStack[i].fCurrentItem.getSrcUri().equals(pSrcUri)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Records the track in pStack, keyed by the URI of its final item. A stored track with the
     * same first item and the same last item network is replaced only by a shorter one. Otherwise
     * a free slot is filled, the array grows up to pMaxTracks, or the longest stored track that is
     * longer than the new one gets replaced.
     */
    public static void addSolution(Stop[] pStack, int pStackSize, Map<String, Stop[][]> pResults, int pMaxTracks) {
      Stop vLastStop = pStack[pStackSize - 1];
      String vTargetUri = vLastStop.fCurrentItem.getSrcUri();
      // New entries start with at most one slot and grow only when needed.
      Stop[][] vResults = pResults.computeIfAbsent(vTargetUri, k -> new Stop[Math.min(pMaxTracks, 1)][]);
      for(int i = 0; i < vResults.length; i++) {
        Stop[] vOldTrack = vResults[i];
        if(vOldTrack == null) {
          vResults[i] = makeTrack(pStack, pStackSize);
          return;
        }
        // Tracks that share a first item and a last item network are treated as the same route,
        // and only the shortest is kept. An equal or longer duplicate is dropped.
        if(vOldTrack[0].fCurrentItem.getSrcUri().equals(pStack[0].fCurrentItem.getSrcUri()) && vLastStop.fItemNet.getSrcUri().equals(vOldTrack[vOldTrack.length - 1].fItemNet.getSrcUri())) {
          if(pStackSize < vOldTrack.length) {
            vResults[i] = makeTrack(pStack, pStackSize);
          }
          return;
        }
      }
      if(vResults.length < pMaxTracks) {
        int vOldLength = vResults.length;
        // Growth doubles the array but caps it at pMaxTracks; with pMaxTracks 3 the sizes run 1,
        // 2, 3.
        vResults = Arrays.copyOf(vResults, (int)Math.min(pMaxTracks, vOldLength * 2L));
        pResults.put(vTargetUri, vResults);
        vResults[vOldLength] = makeTrack(pStack, pStackSize);
        return;
      }
      // When the array is full, the new track replaces the longest stored one, and only if that
      // one is strictly longer. If none is longer, the new track is discarded.
      int vMaxDepth = pStackSize;
      int vIdx = -1;
      for(int i = 0; i < vResults.length; i++) {
        if(vResults[i].length > vMaxDepth) {
          vMaxDepth = vResults[i].length;
          vIdx = i;
        }
      }
      if(vIdx >= 0) {
        vResults[vIdx] = makeTrack(pStack, pStackSize);
      }
    }

    /**
     * The stack's Stop objects keep being mutated as the walk goes on, so a track stores clones
     * that freeze each stop's pointer and current item at the time of the match.
     */
    protected static Stop[] makeTrack(Stop[] pStack, int pStackSize) {
      Stop[] vNewTrack = new Stop[pStackSize];
      for(int i = 0; i < pStackSize; i++) {
        vNewTrack[i] = pStack[i].cloneStop();
      }
      return vNewTrack;
    }

    /**
     * Resets the stop to scan a new item network from its first pointer.
     */
    public void init(HItemDefVersNet pItemNet) {
      fItemNet = pItemNet;
      fCurrentPointer = null;
      fCurrentItem = null;
    }

    /**
     * Advances to the first pointer on the first call and to the next pointer after that,
     * returning null once the list is exhausted. The current item is cleared because it belonged
     * to the previous pointer.
     */
    public HItemDefVersNet.HPointer gotoNextPointer() {
      if(fCurrentPointer == null) {
        fCurrentPointer = fItemNet.fFirstPointer;
      } else {
        fCurrentPointer = fCurrentPointer.fNextPointer;
      }
      fCurrentItem = null;
      return fCurrentPointer;
    }

    /**
     * Object.clone gives a shallow copy, so the clone shares the item network, pointer and node
     * with the original.
     */
    public Stop cloneStop() {
      try {
        return (Stop)clone();
      } catch(CloneNotSupportedException e) {
        return null;
      }
    }
  }

  /**
   * Writes the "src" fields of the starting node, then a "lnks" array. With a target request and a
   * non-zero maxDepth, the array holds each matched target reached through chains of links, with
   * every kept track listed under "via". Otherwise it holds the direct links of the starting node,
   * filtered by the target request when one is given. Per-entry failures are logged, and the
   * affected entry is dropped.
   */
  protected void writeItemNetJson(SvcWspSrcDialog pDialog, ISrcNode pFrom, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    IHWorkspace vWsp = pDialog.getWorkspace();
    String vFieldsStr = pReq.getParameter("fields");
    IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldsStr);
    String vFieldsFromStr = pReq.getParameter("fieldsFrom");
    // Without "fieldsFrom", the starting node is written with the same collector as the linked
    // nodes.
    IDatasCollector vFieldsFrom = vFieldsFromStr != null ? FieldsCollectorBuilder.newFieldsCollector(vFieldsFromStr) : vFields;
    String vDirStr = pReq.getParameter("dir");
    // "dir=asc" selects -1 and any other value, or none, selects 1. The value is passed to the
    // request filters together with the optional link-name formula.
    int vDir = (vDirStr != null && vDirStr.equals("asc")) ? -1 : 1;
    boolean vMergeLinks = Options.isTrue(pReq.getParameter("mergeLinks"));
    IHReqItNetBase vReq = vWsp.hCreateReqItemNet(IHReqItNetBase.class);
    String vLinksStr = pReq.getParameter("linksAllowed");
    vReq.setFilters(vDir, (vLinksStr != null && vLinksStr.length() > 0) ? LinkNameFilter.compileFormula(vLinksStr) : null);
    String vItemSgnStr = pReq.getParameter("itemTargeted");
    ISearchRequestCompiled vTargetReq = null;
    ISearchContext vReqContext = null;
    // "itemTargeted" holds an XML search request, compiled against the workspace root node; its
    // one context is reused for every match below.
    if(vItemSgnStr != null && vItemSgnStr.length() > 0) {
      vTargetReq = SrcFeatureSearch.compileRequest(
          SrcFeatureSearch.parseXmlRequest(new StringReader(vItemSgnStr)),
          vWsp.findNodeByUri(""));
      vReqContext = vTargetReq.newContext();
    }
    int vMaxDepth = ObjectConverter.getInt(pReq.getParameter("maxDepth"));
    boolean vGranSubItem = Objects.equals(pReq.getParameter("granularity"), "subItem");
    // Applies only when the starting node is not itself a sub-item.
    if(Objects.equals(pReq.getParameter("granularityFrom"), "itemOnly") && pFrom.getAspect(ISubItemSrc.TYPE) == null) {
      ((HReqItNetBase)vReq).fAscFromItemOnly = true;
    }
    pResp.setContentType("application/json; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
    try {
      SrcFeatureFields.fillFields(pFrom, vFieldsFrom);
      vJsonWriter.startObject();
      vJsonWriter.key("src");
      writeFields(pFrom, vFieldsFrom, vJsonWriter, 0, null);
      // A maxDepth of 0 takes the direct-links branch, even when a target request exists.
      if(vTargetReq != null && vMaxDepth != 0) {
        int vMaxTracks = ObjectConverter.getInt(pReq.getParameter("maxTracks"));
        HItemDefVersNet vItNet;
        vItNet = vWsp.hGetItemDefVersNet(pFrom, vReq);
        if(vItNet != null) {
          Map<String, Stop[][]> vResults = new HashMap<>();
          // The stack starts with at most nine stops and grows on demand up to maxDepth + 1. For
          // maxDepth 20 it holds 9, then 18, then 21 stops.
          Stop[] vStack = new Stop[Math.min(vMaxDepth, 8) + 1];
          for(int i = 0; i < vStack.length; i++) {
            vStack[i] = new Stop();
          }
          int vStackOffset = 0;
          vStack[0].init(vItNet);
          // Depth-first walk of the item network, collecting the tracks leading to matching items.
          for(;;) {
            Stop vStop = vStack[vStackOffset];
            HItemDefVersNet.HPointer vPointer = vStop.gotoNextPointer();
            if(vPointer == null) {
              // An exhausted network pops one level, and the walk resumes with the parent's next
              // pointer; popping below level 0 ends the walk.
              vStackOffset--;
              if(vStackOffset < 0) {
                break;
              }
              continue;
            }
            // Destinations already on the current path are skipped, which keeps the walk from
            // looping forever around cyclic links. Destinations that are not found are skipped too.
            if(!Stop.isInCycle(vStack, vStackOffset, vPointer.fUriDest)) {
              ISrcNode vNode = buildDestNode(vWsp, vPointer, vGranSubItem);
              if(vNode == null) {
                continue;
              }
              vStop.fCurrentItem = vNode;
              // A matching node records the path up to and including this stop and is not
              // descended into, so each track ends at its first match.
              if(SrcFeatureSearch.executeMatch(vNode, vTargetReq, vReqContext)) {
                Stop.addSolution(vStack, vStackOffset + 1, vResults, vMaxTracks);
              } else if(vStackOffset < vMaxDepth && (vItNet = vWsp.hGetItemDefVersNet(vNode, vReq)) != null) {
                vStackOffset++;
                // Reaching the end of the array doubles it, capped at maxDepth + 1, and fills the
                // new slots with fresh stops.
                if(vStackOffset >= vStack.length) {
                  int vOldLength = vStack.length;
                  vStack = Arrays.copyOf(vStack, (int)Math.min(vMaxDepth + 1L, vOldLength * 2L));
                  for(int i = vOldLength; i < vStack.length; i++) {
                    vStack[i] = new Stop();
                  }
                }
                vStack[vStackOffset].init(vItNet);
                continue;
              }
            }
          }
          // One "lnks" entry is written per target URI; HashMap iteration leaves the order of the
          // entries unspecified.
          if(vResults.size() > 0) {
            vJsonWriter.key("lnks").startArray();
            for(Stop[][] vTracks : vResults.values()) {
              try {
                // Slot 0 is always filled for a stored key, so the first track gives the target
                // node, taken from its last stop, and the "subIt" source.
                Stop[] vFirstTrack = vTracks[0];
                ISrcNode vNode = vFirstTrack[vFirstTrack.length - 1].fCurrentItem;
                vFields.resetDatas();
                SrcFeatureFields.fillFields(vNode, vFields);
                vJsonWriter.startObject();
                if(vGranSubItem && vFirstTrack[0].fCurrentPointer.fSubItemFrom != null) {
                  vJsonWriter.key("subIt").valString(vFirstTrack[0].fCurrentPointer.fSubItemFrom.getSid());
                }
                vJsonWriter.key("src");
                writeFields(vNode, vFields, vJsonWriter, 0, null);
                vJsonWriter.key("via").startArray();
                for(int k = 0; k < vTracks.length; k++) {
                  Stop[] vTrack = vTracks[k];
                  // Unused slots are null and come only after the filled ones, so the first null
                  // ends the list.
                  if(vTrack == null) {
                    break;
                  }
                  vJsonWriter.startArray();
                  // Each track is written as an array in which link names (or merged-name objects)
                  // alternate with the fields of the item reached. The last item is left out
                  // because it is already written as "src".
                  for(int i = 0, vLast = vTrack.length - 1; i <= vLast; i++) {
                    if(vMergeLinks) {
                      writeItemNetMergedLinkNames(vTrack[i].fItemNet, vTrack[i].fCurrentPointer, vGranSubItem, vJsonWriter);
                    } else {
                      vJsonWriter.valString(vTrack[i].fCurrentPointer.fName);
                    }
                    if(i != vLast) {
                      try {
                        vNode = vTrack[i].fCurrentItem;
                        vFields.resetDatas();
                        SrcFeatureFields.fillFields(vNode, vFields);
                        writeFields(vNode, vFields, vJsonWriter, 0, null);
                      } catch(Exception e) {
                        LogMgr.publishException(e);
                      }
                    }
                  }
                  vJsonWriter.endArray();
                }
                vJsonWriter.endArray();
                vJsonWriter.endObject();
              } catch(Exception e) {
                LogMgr.publishException(e);
              }
            }
            vJsonWriter.endArray();
          }
        }
      } else {
        // Direct-links branch: walks the starting node's pointers in order, writing one entry per
        // kept pointer with its name under "nm" and its destination's fields under "src".
        HItemDefVersNet vItNet = vWsp.hGetItemDefVersNet(pFrom, vReq);
        if(vItNet != null) {
          vJsonWriter.key("lnks").startArray();
          HItemDefVersNet.HPointer vPointer = vItNet.fFirstPointer;
          while(vPointer != null) {
            // When merging, only the first pointer to each destination is written. Its merged-name
            // object then counts every pointer to that destination.
            if(vMergeLinks) {
              boolean vAlreadyWritten = false;
              HItemDefVersNet.HPointer vPrevP = vItNet.fFirstPointer;
              while(vPrevP != vPointer) {
                if(isSameDestAndFrom(vPrevP, vPointer, vGranSubItem)) {
                  vAlreadyWritten = true;
                  break;
                }
                vPrevP = vPrevP.fNextPointer;
              }
              if(vAlreadyWritten) {
                vPointer = vPointer.fNextPointer;
                continue;
              }
            }
            ISrcNode vNode = buildDestNode(vWsp, vPointer, vGranSubItem);
            // Pointers whose destination is missing, or does not match the target request when one
            // is given, are skipped.
            if(vNode == null || (vTargetReq != null && !SrcFeatureSearch.executeMatch(vNode, vTargetReq, vReqContext))) {
              vPointer = vPointer.fNextPointer;
              continue;
            }
            try {
              vFields.resetDatas();
              SrcFeatureFields.fillFields(vNode, vFields);
              vJsonWriter.startObject();
              if(vGranSubItem && vPointer.fSubItemFrom != null) {
                vJsonWriter.key("subIt").valString(vPointer.fSubItemFrom.getSid());
              }
              vJsonWriter.key("nm");
              if(vMergeLinks) {
                writeItemNetMergedLinkNames(vItNet, vPointer, vGranSubItem, vJsonWriter);
              } else {
                vJsonWriter.valString(vPointer.fName);
              }
              vJsonWriter.key("src");
              writeFields(vNode, vFields, vJsonWriter, 0, null);
              vJsonWriter.endObject();
            } catch(Exception e) {
              LogMgr.publishException(e);
            }
            vPointer = vPointer.fNextPointer;
          }
          vJsonWriter.endArray();
        }
      }
      vJsonWriter.endObject();
    } finally {
      vWriter.close();
    }
  }
  
  /**
   * Writes the URI (of the item when the node has one, else of the node) and the content status.
   * When an item exists, its content problems are added, or all of its problems when pAllProblems
   * is true.
   */
  protected void writeItemInfo(SvcWspSrcDialog pDialog, ISrcNode pSrcNode, HttpServletRequest pReq, HttpServletResponse pResp, boolean pAllProblems) throws Exception {
    IItem vItem = pSrcNode.getAspect(IWspSrc.ITEM_ASPECT_TYPE);
    pResp.setContentType("application/json; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    IJsonSerializer vJs = new JsonSerializer(vWriter);
    vJs.startObject();
    vJs.key("srcUri").valString(vItem != null ? vItem.getSrcUri() : pSrcNode.getSrcUri());
    vJs.key("srcSt").valNumber(pSrcNode.getContentStatus());
    if(vItem != null) {
      Iterator<IItemProblem> vCPbs = pAllProblems ? vItem.getAllProblems() :  vItem.getContentProblems();
      // The key is written only after hasNext is true, so "cPbs" is left out when there are no
      // problems.
      if(vCPbs.hasNext()) {
        vJs.key("cPbs").startArray();
        do {
          IItemProblem vPb = vCPbs.next();
          vJs.startObject();
          vJs.key("ty").valString(vPb.getProblemType().label);
          vJs.key("code").valString(vPb.getProblemCode());
          vJs.key("msg").valString(vPb.getProblemMessage());
          // "details" is left out when the problem has none.
          if(vPb.getProblemDetails() != null) {
            vJs.key("details").valString(vPb.getProblemDetails());
          }
          vJs.endObject();
        } while(vCPbs.hasNext());
        vJs.endArray();
      }
    }
    vJs.endObject();
    vWriter.close();
  }
  
  /**
   * Null targets mean no target-driven expansion, so only the depth decides in writeFields.
   */
  protected boolean isInTargets(String pSrcUri, String[] pTargets) {
    if(pTargets == null) return false;
    for(String vTarget : pTargets) {
      if(SrcFeatureUris.isAncestor(pSrcUri, vTarget)) {
        return true;
      }
    }
    return false;
  }
}
