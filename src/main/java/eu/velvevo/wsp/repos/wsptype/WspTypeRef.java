/*
 * Holds the key, version, language, URI and title of a type or option reference. Static helpers
 * convert any IWspTypeRef to and from XML attributes and JSON maps. All constructors end in the
 * ScVersion one, which rejects a null or empty key and builds a missing URI with buildUri. A
 * missing version becomes ScVersion.UNDEFINED_VERSION, which buildUri and both writers leave out.
 */
package eu.velvevo.wsp.repos.wsptype;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.xml.IXmlWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A workspace type or option reference. In XML it is a "wspType" or "wspOption" element with the
 * attributes key, version, lang, uri and title; in JSON an object with the same keys.
 */
public class WspTypeRef implements IWspTypeRef {
  protected String fUri;
  protected String fKey;
  protected String fLang;
  protected ScVersion fVersion;
  protected String fTitle;
  protected boolean fOption;

  public WspTypeRef(String pKey, String pVersion, String pLang, String pUri, String pTitle, boolean pOption) {
    // A null version string maps to the UNDEFINED_VERSION instance, which later checks compare by
    // identity. Any other string is parsed by ScVersion.
    this(pKey, pVersion != null ? new ScVersion(pVersion) : ScVersion.UNDEFINED_VERSION, pLang, pUri, pTitle, pOption);
  }

  public WspTypeRef(String pKey, ScVersion pVersion, String pLang, String pUri, String pTitle, boolean pOption) {
    // Only the key is validated. Language, title and URI may all be null.
    if (pKey == null || pKey.isEmpty()) throw new IllegalArgumentException("A workspace type needs a key.");
    fKey = pKey;
    fVersion = pVersion;
    fLang = pLang;
    fTitle = pTitle;
    fOption = pOption;
    // A given URI is kept even when it disagrees with key, version and lang. With none, key
    // "demo", lang "en-US" and no version give "demo_en-US".
    fUri = pUri != null ? pUri : buildUri(pKey, pVersion, pLang);
  }

  public WspTypeRef(IWspTypeRef pOther) {
    // Copies the plain reference fields of any IWspTypeRef; cloneList relies on this.
    this(pOther.getKey(), pOther.getVersion(), pOther.getLang(), pOther.getUri(), pOther.getTitle(), pOther.isOption());
  }

  /** The URI of a type without one: "key_version_lang", without the missing parts. */
  public static String buildUri(String pKey, ScVersion pVersion, String pLang) {
    // pKey must be non-null, since new StringBuilder(null) throws NullPointerException. Key "demo"
    // with an undefined version and null lang gives just "demo".
    StringBuilder vSb = new StringBuilder(pKey);
    // The test is by identity, so only the UNDEFINED_VERSION instance itself is left out of the
    // URI.
    if (pVersion != null && pVersion != ScVersion.UNDEFINED_VERSION) vSb.append('_').append(pVersion.toString());
    if (pLang != null) vSb.append('_').append(pLang);
    return vSb.toString();
  }

  @Override
  public String getUri() {
    return fUri;
  }

  @Override
  public String getKey() {
    return fKey;
  }

  @Override
  public String getLang() {
    return fLang;
  }

  @Override
  public ScVersion getVersion() {
    return fVersion;
  }

  @Override
  public String getTitle() {
    return fTitle;
  }

  @Override
  public boolean isOption() {
    return fOption;
  }

  public static WspTypeRef fromXml(Attributes pAtts, boolean pOption) {
    return new WspTypeRef(pAtts.getValue("key"), pAtts.getValue("version"), pAtts.getValue("lang"), pAtts.getValue("uri"), pAtts.getValue("title"), pOption);
  }

  public static WspTypeRef fromJson(Map<?, ?> pJson, boolean pOption) {
    // str turns non-string JSON values into text, so a numeric version becomes its toString form.
    // A missing key reaches the constructor as null and throws.
    return new WspTypeRef(str(pJson.get("key")), str(pJson.get("version")), str(pJson.get("lang")), str(pJson.get("uri")), str(pJson.get("title")), pOption);
  }

  protected static String str(Object pValue) {
    return pValue != null ? pValue.toString() : null;
  }

  public static void writeXmlAtts(IWspTypeRef pRef, IXmlWriter pWriter) {
    pWriter.writeAttribute("key", pRef.getKey());
    // The XML form writes lang, uri and title even when null, while the JSON form below skips a
    // null lang and title. Only the version is left out in both.
    if (pRef.getVersion() != null && pRef.getVersion() != ScVersion.UNDEFINED_VERSION) pWriter.writeAttribute("version", pRef.getVersion().toString());
    pWriter.writeAttribute("lang", pRef.getLang());
    pWriter.writeAttribute("uri", pRef.getUri());
    pWriter.writeAttribute("title", pRef.getTitle());
  }

  public static void writeXml(IWspTypeRef pRef, IXmlWriter pWriter) {
    // The tag follows isOption. Reading it back keeps the flag only when the reader passes pOption
    // by tag, as WspMeta.parseWspMeta does.
    pWriter.writeStartTag(pRef.isOption() ? "wspOption" : "wspType");
    writeXmlAtts(pRef, pWriter);
    pWriter.writeEndEmptyTag();
  }

  public static void writeJson(IWspTypeRef pRef, IJsonSerializer pJson) {
    pJson.startObject();
    pJson.key("key").valString(pRef.getKey());
    if (pRef.getVersion() != null && pRef.getVersion() != ScVersion.UNDEFINED_VERSION) pJson.key("version").valString(pRef.getVersion().toString());
    if (pRef.getLang() != null) pJson.key("lang").valString(pRef.getLang());
    pJson.key("uri").valString(pRef.getUri());
    if (pRef.getTitle() != null) pJson.key("title").valString(pRef.getTitle());
    pJson.endObject();
  }

  /** A copy of the list, null for null. */
  public static List<IWspTypeRef> cloneList(List<? extends IWspTypeRef> pList) {
    if (pList == null) return null;
    List<IWspTypeRef> vList = new ArrayList<>(pList.size());
    // Each element is copied as a plain WspTypeRef, so a subclass such as WspTypeInst loses its
    // options in the copy.
    for (IWspTypeRef vRef : pList) vList.add(new WspTypeRef(vRef));
    return vList;
  }
}
