/*
 * A resource whose installation only records the given path and registers the resource with its
 * manager, so its files are read in place. Key, language and version are fixed at construction.
 */
package eu.velvevo.wsp.res.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;

import java.nio.file.Path;

/**
 * A resource whose files stay where they are given (a folder or file of a pack's zip).
 */
public class Res implements IRes {
  protected final IResMgr fResMgr;
  protected final String fKey;
  protected final String fLang;
  protected final ScVersion fVersion;
  protected Path fLocalFile;

  public Res(IResMgr pResMgr, String pKey, String pLang, ScVersion pVersion) {
    fResMgr = pResMgr;
    fKey = pKey;
    fLang = pLang;
    fVersion = pVersion;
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
  public void installRes(Path pSource) {
    // The path is kept as given with no copy, so it must stay readable as long as the resource is
    // used. It is set before registering so the manager never holds this resource without its
    // file.
    fLocalFile = pSource;
    fResMgr.registerRes(this);
  }

  @Override
  public Path getLocalFile() {
    return fLocalFile;
  }

  @Override
  public void writeXml(IXmlWriter pWriter) {
    pWriter.writeStartTag("res");
    pWriter.writeAttribute("key", fKey);
    // fVersion.toString() is called unconditionally, so a null version throws here. lang is passed
    // even when null.
    pWriter.writeAttribute("version", fVersion.toString());
    pWriter.writeAttribute("lang", fLang);
    pWriter.writeEndEmptyTag();
  }

  @Override
  public String toString() {
    // Gives "key:version:lang", with the language part omitted when null.
    return fKey + ":" + fVersion + (fLang != null ? ":" + fLang : "");
  }
}
