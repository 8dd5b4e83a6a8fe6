package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Reads the configuration element of a websocket exec frame:
 * <pre>
 * &lt;execFrame class="…ExecFrameWebSocket" code="ws" publicRootUrl="http://host:port" publicServicePath="/s" servletMapping="/ws"&gt;
 *   &lt;origin value="http://host:port"/&gt;            exact origin (any case), repeatable
 *   &lt;origins regex="https?://localhost(:\d+)?"/&gt;  origin pattern, repeatable
 *   &lt;authConnector class="FQCN of an IAuthConnectorWebSocket"/&gt;
 * &lt;/execFrame&gt;
 * </pre>
 * With neither origin nor origins, every origin is accepted.
 */
public class ExecFrameWebSocketLoader extends FragmentSaxHandlerBase {

  protected final ExecFrameWebSocket fExecFrame;

  public ExecFrameWebSocketLoader(ExecFrameWebSocket pExecFrame) {
    fExecFrame = pExecFrame;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fExecFrame.setPublicRootUrl(pAttributes.getValue("publicRootUrl"));
      fExecFrame.setPublicServicePath(pAttributes.getValue("publicServicePath"));
      String vMapping = pAttributes.getValue("servletMapping");
      fExecFrame.setServletMapping(vMapping != null ? vMapping : "/ws");
      return true;
    }
    if (pLocalName == "origin") {
      fExecFrame.addOrigin(pAttributes.getValue("value"));
      return true;
    }
    if (pLocalName == "origins") {
      String vRegex = pAttributes.getValue("regex");
      if (vRegex != null) {
        fExecFrame.addOrigins(Pattern.compile(vRegex));
      }
      return true;
    }
    if (pLocalName == "authConnector") {
      fExecFrame.setAuthConnector((IAuthConnectorWebSocket) Class.forName(pAttributes.getValue("class")).getDeclaredConstructor().newInstance());
      return true;
    }
    return false;
  }
}
