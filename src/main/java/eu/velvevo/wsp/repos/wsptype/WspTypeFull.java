/*
 * Holds the full definition of a workspace type: identity, language, title, description, version,
 * content root source system, system spaces, overlays, definition properties and options. Parts of
 * it are written as XML, and a JSON summary of the type is written under wspType and of each
 * option under wspOptions. fillWspDefProperties merges the type's own properties with those
 * contributed by each option into a caller-supplied or new map. isUnknown treats a type with no
 * resource manager, or with neither system spaces nor overlays, as unknown.
 */
package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;
import eu.velvevo.wsp.res.IResMgrHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class WspTypeFull implements IWspTypeFull, IResMgrHolder, IJsonisable {
  /**
   * One system space, described either by a raw XML fragment or by a source resource, plus install
   * flags.
   */
  public static class SystemSpace {
    public String fSpace;
    /**
     * Objet source de la définition originelle.
     */
    public IRes fRes;
    public ISrcSystem fSourceSystem;
    public String fSourceXmlDef;

    public boolean fStrictReload = false;
    public boolean fAutoDownload = true;
    public boolean fReadOnly = true;
    public boolean fOptional = false;
    public boolean fOverwrite = false;

    /**
     * Each flag is written only when it differs from its field default, so a space with all
     * defaults yields only the space attribute. The content is fSourceXmlDef when it is set,
     * otherwise the XML that fRes writes, so at least one of them has to be non-null.
     */
    protected void writeXml(IXmlWriter pWriter) throws Exception {
      pWriter.writeStartTag("systemSpace");
      pWriter.writeAttribute("space", fSpace);
      if (fStrictReload)
        pWriter.writeAttribute("strictReload", "true");
      if (!fAutoDownload)
        pWriter.writeAttribute("autoDownLoad", "false");
      if (!fReadOnly)
        pWriter.writeAttribute("readOnly", "false");
      if (fOptional)
        pWriter.writeAttribute("optional", "true");
      if (fOverwrite)
        pWriter.writeAttribute("overwrite", "true");
      pWriter.writeEndOpenTag();
      // Définition de la source
      if (fSourceXmlDef != null)
        pWriter.writeXmlFragment(fSourceXmlDef);
      else
        fRes.writeXml(pWriter);
      // Fin
      pWriter.writeCloseTag("systemSpace");
    }
  }

  /**
   * Pairs a system space URI with overlay content; both start null.
   */
  public static class SsOverlay {
    public String fSsUri = null;
    public String fContentOverlay = null;
  }

  protected IResMgr fResMgr;
  protected String fUri;
  protected String fKey;
  protected String fLang;
  protected String fTitle, fDescription;
  /**
   * Starts as UNDEFINED_VERSION, not null, so the NotNull getVersion holds unless setWspVersion is
   * given null.
   */
  protected ScVersion fWspVersion = ScVersion.UNDEFINED_VERSION;
  protected String fConfig;
  protected ISrcSystem fContentRootSrcSystem;
  /**
   * Starts as an empty list, so isUnknown can call isEmpty without a null check; fOverlaysSs and
   * fOptions start null.
   */
  protected List<SystemSpace> fSystemSpaces = new ArrayList<>();
  protected List<SsOverlay> fOverlaysSs;
  protected Map<String, Object> fWspDefProperties;
  protected List<WspOptionFull> fOptions;

  /**
   * URI and key start as empty strings, keeping getKey's NotNull contract and letting getUri be
   * compared with equals.
   */
  public WspTypeFull(IResMgr pResMgr) {
    fResMgr = pResMgr;
    fUri = "";
    fKey = "";
  }

  /**
   * Writes nothing when no content root source system is set; otherwise a contentRoot element
   * wraps the definition that the system publishes.
   */
  public void writeXmlContentRoot(IXmlWriter pWriter) throws Exception {
    if (fContentRootSrcSystem != null) {
      pWriter.writeStartTag("contentRoot");
      if (fContentRootSrcSystem != null) {
        pWriter.writeEndOpenTag();
        fContentRootSrcSystem.publishDefinition(pWriter);
        pWriter.writeCloseTag("contentRoot");
      } else
        pWriter.writeEndEmptyTag();
    }
  }

  
  @Override
  public void writeJson(@NotNull IJsonSerializer pJson) {
    pJson.startObject();
    pJson.key("wspType");
    // Overrides the interface default: the type and each option are written as
    // key/version/lang/title/desc summaries, not as WspTypeRef references.
    writeJsonWspType(pJson);
    pJson.key("wspOptions").startArray();
    if(fOptions != null) {
      for(WspOptionFull vOption : fOptions) {
        vOption.writeJsonWspType(pJson);
      }
    }
    pJson.endArray();
    pJson.endObject();
  }
  
  public void writeJsonWspType(IJsonSerializer pJson) {
    pJson.startObject();
    pJson.key("key").valString(fKey);
    pJson.key("version").valString(fWspVersion);
    // lang and desc are left out when null, whereas title is always written, even when null.
    if(fLang != null) pJson.key("lang").valString(fLang);
    pJson.key("title").valString(fTitle);
    if(fDescription != null) pJson.key("desc").valString(fDescription);
    pJson.endObject();
  }

  @Override
  public boolean isUnknown() {
    // && binds tighter than ||, so this reads as no resource manager, or (no system spaces and
    // overlays never set); an empty but non-null overlay list counts as known.
    return fResMgr == null || fSystemSpaces.isEmpty() && fOverlaysSs == null;
  }

  @Override
  public String getUri() {
    return fUri;
  }

  @Override
  public @NotNull String getKey() {
    return fKey;
  }

  @Override
  public String getLang() {
    return fLang;
  }

  @Override
  public String getTitle() {
    return fTitle;
  }

  @Override
  public @NotNull ScVersion getVersion() {
    return fWspVersion;
  }

  public void setWspVersion(ScVersion pWspVersion) {
    fWspVersion = pWspVersion;
  }

  public List<SystemSpace> getSystemSpaces() {
    return fSystemSpaces;
  }

  public List<SsOverlay> getOverlaysSs() {
    return fOverlaysSs;
  }

  @Override
  public List<WspOptionFull> getOptions() {
    return fOptions;
  }

  public void setOptions(List<WspOptionFull> pOptions) {
    fOptions = pOptions;
  }

  @Override
  public Map<String, Object> fillWspDefProperties(Map<String, Object> pProps) {
    if (pProps == null) {
      if (fOptions == null)
        return fWspDefProperties == null ? Collections.emptyMap() : fWspDefProperties;
      pProps = new HashMap<>();
    }
    // The type's own properties go in first, and each option then adds its own to the same map, in
    // list order.
    if (fWspDefProperties != null)
      pProps.putAll(fWspDefProperties);
    if (fOptions != null)
      for (WspOptionFull vWspOptionFull : fOptions) {
        vWspOptionFull.fillWspDefProperties(pProps);
      }
    return pProps;
  }

  @Override
  public IResMgr getResMgr() {
    return fResMgr;
  }

  protected String getTagRoot() {
    return "wspType";
  }

  public WspTypeFull getWspTypeRoot() {
    return this;
  }

  @Override
  public ISrcSystem getContentRootSrcSystem() {
    return fContentRootSrcSystem;
  }

  public void setContentRootSrcSystem(ISrcSystem pContentRootSource) {
    this.fContentRootSrcSystem = pContentRootSource;
  }

  @Override
  public boolean isOption() {
    return false;
  }
}
