/*
 * A SAX fragment handler that builds one WspTypeFull or WspOptionFull from the root element's
 * attributes. It fills the object's system spaces and properties from the child elements. When the
 * root element closes, it hands the finished object to the callback. Resources are looked up
 * through the supplied function while parsing, so they must already be known when their element is
 * read.
 */
package eu.velvevo.wsp.repos.wsptype;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;

import java.util.HashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import org.xml.sax.Attributes;

/**
 * Reads the full description of a workspace type or option:
 * <pre>&lt;wspType key=".." version=".." lang=".." uri=".." title=".." desc=".."&gt;   (or wspOption)
 *   &lt;systemSpace space="model" res="resKey" readOnly="false"/&gt;
 *   &lt;property name=".." value=".."/&gt;
 * &lt;/wspType&gt;</pre>
 * The resources of the system spaces are found by key through pResByKey. The description read is
 * handed to pOnLoaded at the end of the element.
 */
public class WspTypeFullLoader extends FragmentSaxHandlerBase {
  protected final IResMgr fResMgr;
  protected final Function<String, IRes> fResByKey;
  protected final Consumer<WspTypeFull> fOnLoaded;
  protected WspTypeFull fWspType;

  public WspTypeFullLoader(IResMgr pResMgr, Function<String, IRes> pResByKey, Consumer<WspTypeFull> pOnLoaded) {
    fResMgr = pResMgr;
    fResByKey = pResByKey;
    fOnLoaded = pOnLoaded;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    if (isRootElt()) {
      // The root's local name picks the class: only wspOption gives an option, and any other root
      // name gives a type.
      fWspType = "wspOption".equals(pLocalName) ? new WspOptionFull(fResMgr) : new WspTypeFull(fResMgr);
      fWspType.fKey = pAtts.getValue("key");
      // Only a missing key is rejected here; an empty key passes this test.
      if (fWspType.fKey == null) throw new IllegalArgumentException("A workspace type needs a key.");
      fWspType.fLang = pAtts.getValue("lang");
      fWspType.fTitle = pAtts.getValue("title");
      fWspType.fDescription = pAtts.getValue("desc");
      // Without a version attribute setWspVersion is not called, so the type keeps its initial
      // version.
      if (pAtts.getValue("version") != null) fWspType.setWspVersion(new ScVersion(pAtts.getValue("version")));
      // A given uri is kept as is. Otherwise it is built from key, version and lang by the same
      // rule WspTypeRef uses.
      fWspType.fUri = pAtts.getValue("uri") != null ? pAtts.getValue("uri") : WspTypeRef.buildUri(fWspType.fKey, fWspType.fWspVersion, fWspType.fLang);
      return true;
    }
    switch (pLocalName) {
      case "systemSpace": {
        WspTypeFull.SystemSpace vSpace = new WspTypeFull.SystemSpace();
        vSpace.fSpace = pAtts.getValue("space");
        vSpace.fRes = fResByKey.apply(pAtts.getValue("res"));
        // An unknown resource key aborts the load instead of leaving a system space with a null
        // resource.
        if (vSpace.fRes == null) throw new IllegalArgumentException("Unknown resource '" + pAtts.getValue("res") + "' of system space " + vSpace.fSpace);
        // readOnly defaults to true, and only the exact string "false" makes a space writable.
        // optional defaults to false, and only "true" sets it.
        vSpace.fReadOnly = !"false".equals(pAtts.getValue("readOnly"));
        vSpace.fOptional = "true".equals(pAtts.getValue("optional"));
        fWspType.fSystemSpaces.add(vSpace);
        return true;
      }
      case "property":
        if (fWspType.fWspDefProperties == null) fWspType.fWspDefProperties = new HashMap<>();
        // A repeated property name overwrites the earlier value. A missing value attribute stores
        // null.
        fWspType.fWspDefProperties.put(pAtts.getValue("name"), pAtts.getValue("value"));
        return true;
      default:
        return false;
    }
  }

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    // Fires only when the root closes, so the callback receives the type with every child element
    // already applied.
    if (isRootElt()) fOnLoaded.accept(fWspType);
  }
}
