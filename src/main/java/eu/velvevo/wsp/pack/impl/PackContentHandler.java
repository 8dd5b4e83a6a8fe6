/*
 * Fills a Pack from its packdesc.xml as SAX elements arrive, writing the pack's fields directly.
 * Elements wspType and wspOption hand their subtree to a WspTypeFullLoader, whose callback appends
 * the finished definition to the pack's list. Element order matters: a jar joins the latest
 * javaClassLoader, and a type can only refer to resources declared before it.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wsp.repos.wsptype.WspOptionFull;
import eu.velvevo.wsp.repos.wsptype.WspTypeFullLoader;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.impl.Res;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

/**
 * Reads the descriptor of a pack, packdesc.xml:
 * <pre>&lt;pack code="demo" version="1.0.0" title=".."&gt;
 *   &lt;res key="demo.model" version="1.0.0" lang="en" url="model/"/&gt;        a file or folder of the pack
 *   &lt;wspType key="demo" version="1.0.0" lang="en" title=".." desc=".."&gt;   see WspTypeFullLoader
 *     &lt;systemSpace space="model" res="demo.model"/&gt;
 *   &lt;/wspType&gt;
 *   &lt;wspOption key="demo.opt" version="1.0.0" title=".." parentKey="demo" parentLang="en"
 *              parentMinVersion="1.0.0" parentMaxVersion="1.9.0"/&gt;
 *   &lt;javaClassLoader key="demo.cl" parentKey=".."&gt;
 *     &lt;jar key="demo.lib" version="1.0.0" lang=".." includePaths="lib/a.jar lib/b.jar"/&gt;
 *   &lt;/javaClassLoader&gt;
 * &lt;/pack&gt;</pre>
 */
public class PackContentHandler extends FragmentSaxHandlerBase {
  protected final PackMgr fPackMgr;
  protected final Pack fPack;
  /**
   * The loader opened by the latest javaClassLoader element; it receives the following jar
   * elements and is null until one appears.
   */
  protected JavaClassLoaderDef fCurrentClassLoader;

  public PackContentHandler(PackMgr pPackMgr, Pack pPack) {
    fPackMgr = pPackMgr;
    fPack = pPack;
  }

  /** Reads the whole document given to pReader. */
  public void initSaxHandlerForRoot(XMLReader pReader) {
    initSaxHandlerForChildren(pReader);
  }

  protected static ScVersion version(String pVersion) {
    // An absent attribute gives null, not UNDEFINED_VERSION, so a missing parent bound on a
    // wspOption stays null.
    return pVersion != null ? new ScVersion(pVersion) : null;
  }

  protected IRes findResByKey(String pKey) {
    // A linear search over the resources declared so far, so a type can only find a res element
    // that comes earlier in the document; the first match wins and null means none.
    for (IRes vRes : fPack.fSourceUrlRes.keySet()) {
      if (vRes.getKey().equals(pKey)) return vRes;
    }
    return null;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    switch (pLocalName) {
      case "pack":
        fPack.fCode = pAtts.getValue("code");
        // The code is required, and throwing here aborts the parse.
        if (fPack.fCode == null) throw new IllegalArgumentException("The pack has no code.");
        if (pAtts.getValue("version") != null) fPack.fVersion = new ScVersion(pAtts.getValue("version"));
        fPack.fTitle = pAtts.getValue("title");
        return true;
      case "res": {
        Res vRes = new Res(fPackMgr.getResMgr(), pAtts.getValue("key"), pAtts.getValue("lang"), new ScVersion(pAtts.getValue("version")));
        fPack.fSourceUrlRes.put(vRes, pAtts.getValue("url"));
        return true;
      }
      case "wspType":
        new WspTypeFullLoader(fPackMgr.getResMgr(), this::findResByKey, vFull -> fPack.fWspTypeDefs.add(new WspTypeDef(fPack, vFull)))
            .initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAtts);
        return true;
      case "wspOption": {
        // The parent attributes are read before the loader takes over, because a SAX Attributes
        // object is only valid during its startElement call; the lambda captures the copies.
        String vParentKey = pAtts.getValue("parentKey");
        String vParentLang = pAtts.getValue("parentLang");
        ScVersion vMax = version(pAtts.getValue("parentMaxVersion"));
        ScVersion vMin = version(pAtts.getValue("parentMinVersion"));
        // Options go into the same fWspTypeDefs list as types; the loader's result for a wspOption
        // element is cast to WspOptionFull.
        new WspTypeFullLoader(fPackMgr.getResMgr(), this::findResByKey,
            vFull -> fPack.fWspTypeDefs.add(new WspOptionDef(fPack, (WspOptionFull) vFull, vParentKey, vParentLang, vMax, vMin)))
            .initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAtts);
        return true;
      }
      case "javaClassLoader":
        fCurrentClassLoader = new JavaClassLoaderDef(pAtts.getValue("key"), pAtts.getValue("parentKey"));
        fPack.fJavaClassLoaders.add(fCurrentClassLoader);
        return true;
      case "jar": {
        JavaClassLoaderDef.ResDef vDef = new JavaClassLoaderDef.ResDef();
        vDef.key = pAtts.getValue("key");
        vDef.lang = pAtts.getValue("lang");
        vDef.version = new ScVersion(pAtts.getValue("version"));
        String vPaths = pAtts.getValue("includePaths");
        // Splits on runs of whitespace after trimming: " lib/a.jar   lib/b.jar " gives [lib/a.jar,
        // lib/b.jar]. An absent or blank attribute leaves includePaths null.
        if (vPaths != null && !vPaths.isBlank()) vDef.includePaths = Arrays.asList(vPaths.trim().split("\\s+"));
        fCurrentClassLoader.getJars().add(vDef);
        return true;
      }
      default:
        // Other elements are reported as not handled here.
        return false;
    }
  }
}
