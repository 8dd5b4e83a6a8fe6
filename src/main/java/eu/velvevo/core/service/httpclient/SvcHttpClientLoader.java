/*
 * Reads an HTTP client service definition from XML. The root element creates and registers the
 * SvcHttpClient. Each httpClient element starts a new builder and URI filter, and its jreAuth or
 * basicAuth children add credentials to that pending state. When the element ends, that state is
 * wrapped into a provider registered on the service, with an Authorization header only when
 * basicAuth was given.
 */
package eu.velvevo.core.service.httpclient;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.net.UriPredicates;
import eu.velvevo.core.service.SvcLoaderBase;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.xml.sax.Attributes;

public class SvcHttpClientLoader extends SvcLoaderBase {
  protected IPredicate<URI> fCurrentUriFilter;
  protected HttpClient.Builder fCurrentBuilder;
  protected String fCurrentAuth;
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcHttpClient();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
      
    } else if (pLocalName == "httpClient") {
      fCurrentUriFilter = UriPredicates.parseUriFilter(pAttributes, getInitProperties());
      fCurrentBuilder = HttpClient.newBuilder();
      // Reset so that a basicAuth from a previous httpClient element does not carry over.
      fCurrentAuth = null;
      String vTimeout = pAttributes.getValue("connectionTimeoutInS");
      if (vTimeout != null) {
        // The value is in whole seconds; non-numeric text throws NumberFormatException.
        fCurrentBuilder.connectTimeout(Duration.ofSeconds(Long.parseLong(vTimeout)));
      }
      {
        String vHttpVersion = pAttributes.getValue("httpVersion");
        // Only the exact text 2.0 selects HTTP/2; for example, 2, 2.0.0 or a missing attribute all
        // give HTTP/1.1.
        if (vHttpVersion != null && vHttpVersion.equals("2.0")) {
          fCurrentBuilder.version(HttpClient.Version.HTTP_2);
        } else {
          fCurrentBuilder.version(HttpClient.Version.HTTP_1_1);
        }
      }
      
    } else if (pLocalName == "jreAuth") {
      // Relies on an enclosing httpClient element having created fCurrentBuilder. The password
      // attribute is required here; without it, toCharArray throws.
      fCurrentBuilder.authenticator(new Authenticator() {
        PasswordAuthentication fAuth = new PasswordAuthentication(pAttributes.getValue("account"), pAttributes.getValue("password").toCharArray());
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
          return fAuth;
        }
      });
      
    } else if (pLocalName == "basicAuth") {
      // Builds the basic scheme value: account and password joined by a colon, UTF-8 encoded, then
      // Base64 encoded.
      fCurrentAuth = "Basic " + Base64.encode((pAttributes.getValue("account") + ":" + pAttributes.getValue("password")).getBytes(StandardCharsets.UTF_8)); 
      
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
  
  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName == "httpClient") {
      if (fCurrentAuth != null) {
        ((SvcHttpClient) fCurrentService).addHttpClientProv(new SvcHttpClient.HttpAccessAuth(fCurrentUriFilter, fCurrentBuilder,fCurrentAuth));
      } else {
        ((SvcHttpClient) fCurrentService).addHttpClientProv(new SvcHttpClient.HttpAccess(fCurrentUriFilter, fCurrentBuilder));
      }
    }
  }
}
