package eu.velvevo.core.execframe;

import eu.velvevo.core.service.IService;
import eu.velvevo.core.universe.IUniverse;

import javax.servlet.ServletContext;

/**
 * A frame that serves the services of a universe to clients.
 */
public interface IExecFrame {

  /** A frame published in the servlet container. */
  interface IExecFrame4ServletContext {
    void configureServletContext(ServletContext pServletContext);
  }

  String getCode();

  IUniverse getUniverse();

  String getPublicRootUrl();

  /** The public URL of a service in this frame, or null when the frame has no public root URL. */
  String buildUrlService(IService pService);
}
