/*
 * Represents one workspace held by a file-system provider: the title and type are read lazily from
 * a metadata node the provider builds, and changes are written back to that node. Title and type
 * getters go through xFetchWspMeta, which caches the parsed values and waits before retrying after
 * a failed read. Every writer goes through xWriteWspMeta, and all except exportConfig then
 * dispatch a properties-updated event on the provider's event manager. reload compares the node's
 * last-modification time with the one recorded at the last read or own write. The x-prefixed
 * helpers assert that the caller holds this instance's lock, which the synchronized public methods
 * provide.
 */
package eu.velvevo.wspfs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.relocate.IRelocateAsSubTreeAspect;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.helpers.util.SrcNodeConflict;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.transform.SvcTransform;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.repos.wspmeta.WspMeta;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.WspTypeInst;
import eu.velvevo.wsp.repos.wsptype.WspTypeRef;
import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer;

import java.io.InputStream;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public class FsWspDefinition implements IWspDefinition {

  protected String fWspCode;
  protected String fWspTitle;
  /**
   * Cached type; null means the metadata has not been read yet or was reset by reload, so the next
   * xFetchWspMeta reads the file again.
   */
  protected IWspTypeInst fWspType;
  protected FsWspProvider fWspProvider;

  protected ISrcSystem fSrcSystemContent;
  protected ISrcNode fSrcRootContent;
  protected ISrcSystem fSrcSystemGen;
  protected ISrcNode fSrcRootGen;

  protected Map<String, String> fMapUsers;

  /**
   * Millisecond time of the last failed metadata read, or 0 after a successful read; it drives the
   * one-second wait before retrying.
   */
  protected long fFetchFailed;
  /**
   * Last-modification time of the metadata node, taken at the last successful read or own write;
   * reload compares the node against it.
   */
  protected long fLastModif;

  /**
   * Only stores the provider and code; title and type are not read here but on first access
   * through xFetchWspMeta.
   */
  public FsWspDefinition init(FsWspProvider pWspProvider, String pWspCode) {
    fWspCode = pWspCode;
    fWspProvider = pWspProvider;
    return this;
  }

  @Override
  public ISrcNode getSrcRootContent() {
    return fSrcRootContent;
  }

  @Override
  public ISrcNode getSrcRootGen() {
    return fSrcRootGen;
  }

  /**
   * Wraps the generation root so that the aspect overrides below apply to it, and child nodes are
   * re-wrapped as GenNode so they keep applying across the whole tree.
   */
  protected class GenNode extends SrcFeatureRelocate.RelocateRootWrapper {
    public GenNode(ISrcNode pSubSource) {
      super(pSubSource);
    }
    
    protected GenNode(ISrcNode pSubSource, String pSubSrcRootUri, String pUri) {
      super(pSubSource, pSubSrcRootUri, pUri);
    }
    
    @Override
    protected Object getAspectForThis(ISrcAspectDef pDefinition) {
      // Extension points come from the provider, user roles from the content root, and the
      // transform manager from the repository's universe; other aspects fall through to the
      // superclass.
      if (pDefinition == SrcFeatureRoles.EXTPOINTS_ASPECT) {
        return fWspProvider.getExtPoints();
      } else if (pDefinition == SrcFeatureRoles.USERROLES_ASPECT) {
        return getSrcRootContent().getAspect(SrcFeatureRoles.USERROLES_ASPECT);
      } else if (pDefinition == SrcFeatureTransform.TRANSFORMMGR_ASPECT) {
        return SvcTransform.getTransformMgr(fWspProvider.getRepository().getUniverse());
      } else if (pDefinition == IRelocateAsSubTreeAspect.TYPE) {
        // Returning null here keeps the superclass from supplying the relocate-as-subtree aspect
        // for these nodes.
        return null;
      }
      return super.getAspectForThis(pDefinition);    
    }
    
    @Override
    protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
      // A null result means the sub-source lies outside this root's scope, so the conflict marker
      // is returned instead of a wrapper.
      String vUri = xSubUri2Uri(pSubSource.getSrcUri());
      if (vUri == null) {
        return SrcNodeConflict.URI_OUT_OF_SCOPE;
      }
      return new GenNode(pSubSource, fSubSrcRootUri, vUri);
    }
        
    @Override
    protected ISrcNode xCreateSrcNode(ISrcNode pSubSource, String pUri) {
      return new GenNode(pSubSource, fSubSrcRootUri, pUri);
    }
    
    @Override
    public ISrcNode relocateAsRoot() {
      // Builds a fresh GenNode from the underlying node, so the new root has no carried-over
      // sub-root or URI mapping.
      return new GenNode(getSubSrcNode());
    }
  }
  
  @Override
  public String getWspCode() {
    return fWspCode;
  }

  @Override
  public String getWspAliasCode() {
    return null;
  }

  @Override
  public synchronized String getWspTitle() {
    xFetchWspMeta();
    return fWspTitle;
  }

  @Override
  public synchronized IWspTypeInst getWspType() {
    xFetchWspMeta();
    return fWspType;
  }

  @Override
  public synchronized WspMeta buildWspMeta() {
    xFetchWspMeta();
    WspMeta vMeta = new WspMeta();
    vMeta.setTitle(fWspTitle);
    vMeta.setWspType(fWspType);
    // wspRef is asked of the provider on each call rather than taken from the cached fields.
    vMeta.setWspRef((String) getWspParam("wspRef"));
    return vMeta;
  }

  @Override
  public Element getWspProperties(Object... pOptions) {
    return null;
  }

  @Override
  public IWspProvider getWspProvider() {
    return fWspProvider;
  }

  @Override
  public ISrcServer getPrivateDataFolder(String pSrcUri) throws Exception {
    return null;
  }

  @Override
  public synchronized void updateWspType(IWspTypeInst pWspType) {
    // The full metadata is rebuilt from the cached title and the current wspRef, so only the type
    // changes; the new type's options are passed through WspTypeRef.cloneList.
    WspMeta vMeta = buildWspMeta();
    vMeta.setWspType(new WspTypeInst(pWspType, WspTypeRef.cloneList(pWspType.getOptions())));
    xWriteWspMeta(vMeta);
    // The cache is updated only after the write returns; if the write throws, the old type stays
    // cached and no event is sent.
    fWspType = vMeta.getWspType();
    fWspProvider.fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_PROPERTIES_UPDATED, this));
  }

  @Override
  public synchronized void writeWspMeta(WspMeta pWspMeta) {
    // Unlike updateWspType and updateWspParams, this leaves the cached title and type as they
    // were.
    xWriteWspMeta(pWspMeta);
    fWspProvider.fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_PROPERTIES_UPDATED, this));
  }

  @Override
  public Object getWspParam(String pKeyParam) {
    // Only "title" and "wspRef" are recognised; any other key yields null.
    if ("title".equals(pKeyParam)) {
      return getWspTitle();
    } else if ("wspRef".equals(pKeyParam)) {
      return fWspProvider.readWspRef(this);
    } else {
      return null;
    }
  }

  @Override
  public synchronized void updateWspParams(Map<String, Object> pOptions) {
    // A missing or null title changes nothing and dispatches no event; other keys in the map are
    // ignored.
    String vTitle = (String) pOptions.get("title");
    if (vTitle != null) {
      WspMeta vWspMeta = buildWspMeta();
      vWspMeta.setTitle(vTitle);
      xWriteWspMeta(vWspMeta);
      fWspTitle = vTitle;
      fWspProvider.fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_PROPERTIES_UPDATED, this));
    }
  }

  /**
   * Cette opération supprime le wsp du provider.
   * Suivant le contenu du {@link Map} pDeleteParams, certaines données seront également supprimées :
   * <ul>
   * <li><tt>deleteParams.get("deleteContent") == "true"</tt> : les données de contenu seront également supprimées</li>
   * <li><tt>deleteParams.get("deleteGen") == "true"</tt> : les données de généréation seront également supprimées</li>
   * </ul>
   *
   * @param pDeleteParams les options de la commande de suppression.
   * @throws Exception s'il y a un problème en supprimant le wsp.
   */
  @Override
  public void deleteWsp(@Nullable Map<String, Object> pDeleteParams) throws Exception {
    // Both flags default to false when no parameters are given; Options.isTrue decides each one
    // from its value.
    boolean vDeleteContent = false;
    boolean vDeleteGen = false;
    if (pDeleteParams != null) {
      vDeleteContent = Options.isTrue(pDeleteParams.get("deleteContent"));
      vDeleteGen = Options.isTrue(pDeleteParams.get("deleteGen"));
    }
    fWspProvider.deleteWsp(fWspCode, vDeleteContent, vDeleteGen);
  }

  @Override
  public boolean isIdAware() {
    return false;
  }

  @Override
  public DOMCanonizer.ECanonizerMode getXmlCanonizerMode() {
    return fWspProvider.getXmlCanonizerMode();
  }

  @Override
  public boolean isPublicWsp() {
    return false;
  }

  @Override
  public void exportConfig(IXmlWriter pWriter, Map<String, Object> pOptions) {
    try {
      // Emits createWsp, then createParams with an empty o element carrying code and, if present,
      // title, then the type's own XML; checked exceptions are rethrown wrapped by
      // TunneledException.wrap.
      pWriter.writeOpenTag("createWsp");
      pWriter.writeOpenTag("createParams");
      pWriter.writeStartTag("o");
      pWriter.writeAttribute("code", getWspCode());
      if (getWspTitle() != null) {
        pWriter.writeAttribute("title", getWspTitle());
      }
      pWriter.writeEndEmptyTag();
      pWriter.writeCloseTag("createParams");
      getWspType().writeXml(pWriter);
      pWriter.writeCloseTag("createWsp");
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public List<Object> listDependencies() {
    return null;
  }

  
  @Override
  public String canonizeRefUri(String pRefUri) {
    // Resolves the URI through the content root and returns that node's URI, giving the form the
    // content tree uses.
    return fSrcRootContent.findNodeByUri(pRefUri).getSrcUri();
  }
  
  @Override
  public synchronized boolean reload() {
    ISrcNode vWspMetaSrc = fWspProvider.buildWspMetaSrc(this);
    // For example, if the node now reports 2000 while 1000 was recorded, the cached type is
    // cleared and the failure time reset so the next fetch is not held back by the wait.
    if (vWspMetaSrc.getLastModif() != fLastModif) {
      fWspType = null;
      fFetchFailed = 0;
      xFetchWspMeta();
      fWspProvider.fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_PROPERTIES_UPDATED, this));
      return true;
    }
    return false;
  }

  public void setSrcRootContent(ISrcNode pSrcRootContent) {
    // With a user-roles-aware provider the content root is wrapped in WspFsRoot; otherwise the
    // given node is kept as is.
    if (fWspProvider.fUserRolesAware) {
      fSrcRootContent = new WspFsRoot(this, pSrcRootContent);
    } else {
      fSrcRootContent = pSrcRootContent;
    }
  }

  public void setSrcRootGen(ISrcNode pSrcRootGen) {
    fSrcRootGen = new GenNode(pSrcRootGen);
  }

  public ISrcSystem getSrcSystemRootContent() {
    return fSrcSystemContent;
  }
  
  public ISrcSystem getSrcSystemRootGen() {
    return fSrcSystemGen;
  }
  
  protected void xWriteWspMeta(WspMeta pWspMeta) {
    // Caller must hold this instance's lock, as the synchronized public methods do.
    assert Thread.holdsLock(this);
    // try-with-resources closes the writer before the modification time is read below, and any
    // failure is rethrown wrapped.
    try (Writer vOut = new Utf8BufferedWriter(fWspProvider.buildWspMetaSrc(this).newOutputStream(false))) {
      pWspMeta.writeXml(new XmlWriterAppendable(vOut));
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
    // Our own write is not a change for reload().
    fLastModif = fWspProvider.buildWspMetaSrc(this).getLastModif();

  }

  protected void xFetchWspMeta() {
    assert Thread.holdsLock(this);
    // A cached type means a read has already succeeded, so no file access is needed.
    if (fWspType != null) {
      return;
    }
    // After a failure, wait 1 second before trying to read the meta file again
    if ((fFetchFailed > 0) && (fFetchFailed + 1000 > System.currentTimeMillis())) {
      // For example, after a failure at 5000 ms a call at 5600 returns here without reading, while
      // a call at 6000 retries.
      return;
    }
    ISrcNode vWspMetaSrc = fWspProvider.buildWspMetaSrc(this);
    try (InputStream vIn = vWspMetaSrc.newInputStream(false)) {
      // A missing file goes down the same failure path as a parse error, so it is logged and
      // throttled alike.
      if (vIn == null) {
        throw new ScException(".wspmeta file not found");
      }
      // Recorded before parsing, so after a parse failure reload still treats this version of the
      // file as seen.
      fLastModif = vWspMetaSrc.getLastModif();
      WspMeta vWspMeta = WspMeta.parseWspMeta(vIn);
      fWspTitle = vWspMeta.getTitle();
      fWspType = vWspMeta.getWspType();
      fFetchFailed = 0;
    } catch (Exception e) {
      // Only the first failure in a row is published; later consecutive ones are passed to
      // LogMgr.removeException instead.
      if (fFetchFailed == 0) {
        LogMgr.publishException(e, "Loading wspMeta failed: " + fWspProvider.buildWspMetaSrc(this).toString());
      } else {
        LogMgr.removeException(e);
      }
      // Starts the one-second window checked at the top of this method.
      fFetchFailed = System.currentTimeMillis();
    }
  }
}
