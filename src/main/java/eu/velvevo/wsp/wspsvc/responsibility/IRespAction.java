package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.src.ISrcContent;

import eu.velvevo.core.dialog.IDialog;

import org.xml.sax.Attributes;

/**
 * An action of a responsibility rule: changes who holds which responsibility on a source.
 */
public interface IRespAction {

  void updateResp(ISrcContent pSrcNode, IDialog pDialog);

  /** Reads the action's element of the configuration. */
  void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes);
}
