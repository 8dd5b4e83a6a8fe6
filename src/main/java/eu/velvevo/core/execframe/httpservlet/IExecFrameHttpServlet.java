package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.core.execframe.IExecFrame;

/**
 * An HTTP exec frame whose users are signed in by a session cookie that its auth connector issues.
 */
public interface IExecFrameHttpServlet extends IExecFrame {

  IAuthConnectorHttp getAuthConnector();
}
