package eu.velvevo.wsp.provider;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.wsp.repos.wspmeta.WspMeta;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The definition of a workspace held by a provider: its code, title and type, and its source
 * roots (the content and the generated files).
 */
public interface IWspDefinition {

  ISrcNode getSrcRootContent();

  ISrcNode getSrcRootGen();

  String getWspCode();

  String getWspAliasCode();

  String getWspTitle();

  IWspTypeInst getWspType();

  WspMeta buildWspMeta();

  Element getWspProperties(Object... pOptions);

  IWspProvider getWspProvider();

  ISrcServer getPrivateDataFolder(String pSrcUri) throws Exception;

  void updateWspType(IWspTypeInst pWspType);

  void writeWspMeta(WspMeta pWspMeta);

  Object getWspParam(String pKeyParam);

  /** Updates the parameters given ("title"). */
  void updateWspParams(Map<String, Object> pOptions);

  /** Deletes the workspace; "deleteContent" and "deleteGen" also delete its files. */
  void deleteWsp(Map<String, Object> pDeleteParams) throws Exception;

  boolean isIdAware();

  DOMCanonizer.ECanonizerMode getXmlCanonizerMode();

  boolean isPublicWsp();

  /** Writes the createWsp element that would create this workspace again. */
  void exportConfig(IXmlWriter pWriter, Map<String, Object> pOptions);

  List<Object> listDependencies();

  String canonizeRefUri(String pRefUri);

  /** Re-reads the definition when it changed; true when it did. */
  boolean reload();
}
