package com.velvevo.m.bdp.module.genitem;

import eu.velvevo.wsp.item.IItem;

import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * A module run when an item's content is written: it reads the new content (as a stream or as a
 * DOM, hGetParametersType: 1 stream, 2 DOM) and fails the write by throwing.
 */
public interface IHModuleGenItem {

  void hFillItem(IItem pItem, InputStream pStream) throws Exception;

  void hFillItem(IItem pItem, Document pDom) throws Exception;

  int hGetParametersType();
}
