package com.velvevo.src.system;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.syntax.xml.IXmlWriter;

/**
 * A system that serves a source tree, described by a definition it can publish.
 */
public interface ISrcSystem {

  ISrcNode getRootNode();

  void publishDefinition(IXmlWriter pWriter) throws Exception;
}
