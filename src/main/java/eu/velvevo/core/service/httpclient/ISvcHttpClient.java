package eu.velvevo.core.service.httpclient;

import java.net.URI;

/**
 * The outbound HTTP client service.
 */
public interface ISvcHttpClient {
  /** The access configured for this URI, or the default one. */
  IHttpAccess getHttpAccessFor(URI pUri);
}
