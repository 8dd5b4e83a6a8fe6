package com.velvevo.m.ge.generator.web;

import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcNode;

import eu.velvevo.gen.IGen;

import java.util.Collections;
import java.util.Map;

/**
 * The generator a generation module falls back to when it names no generator class: it holds the
 * publication root and the skins it is given.
 */
public class WebGenerator implements IGen {
  protected ISrcNode fPubRoot;
  protected Map<String, ISkin> fSkins = Collections.emptyMap();

  @Override
  public void setPubRoot(ISrcNode pPubRoot) {
    fPubRoot = pPubRoot;
  }

  @Override
  public void setMapSkins(Map<String, ISkin> pSkins) {
    fSkins = pSkins;
  }

  @Override
  public void reset() {
    fSkins = Collections.emptyMap();
  }
}
