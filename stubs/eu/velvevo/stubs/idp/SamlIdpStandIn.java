/*
 * Stand-in for a SAML 2.0 identity provider, used by the tests and the README example in place of a
 * real one. It serves on 127.0.0.1 its metadata (/metadata: entity id, HTTP-Redirect sign-on
 * service, RSA signing key as a ds:KeyValue) and its sign-on service (/sso): it reads the
 * AuthnRequest, signs in the account named by the "account" query parameter without asking
 * anything, and answers the auto-posting form of a Response whose assertion it signs (enveloped
 * XML signature, RSA-SHA256) with a test key drawn at start. An account it does not know gets a
 * signed Response with the AuthnFailed status.
 */
package eu.velvevo.stubs.idp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Unlike a production identity provider, it keeps no registry of service providers: any Issuer in
 * the request is answered. The assertion goes to whatever AssertionConsumerServiceURL the request
 * names, with no check against metadata registered for that provider.
 */
public class SamlIdpStandIn {
  static final String NS_SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
  static final String NS_SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
  static final String NS_MD = "urn:oasis:names:tc:SAML:2.0:metadata";

  protected final HttpServer fServer;
  protected final KeyPair fKey;
  /** Accounts and their attributes. */
  protected final Map<String, Map<String, String>> fAccounts = new ConcurrentHashMap<>();

  protected SamlIdpStandIn(int pPort) throws Exception {
    KeyPairGenerator vGen = KeyPairGenerator.getInstance("RSA");
    vGen.initialize(2048);
    fKey = vGen.generateKeyPair();
    fServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
    fServer.createContext("/metadata", this::metadata);
    fServer.createContext("/sso", this::sso);
  }

  /** Starts a provider; port 0 picks a free one. */
  public static SamlIdpStandIn start(int pPort) throws Exception {
    SamlIdpStandIn vIdp = new SamlIdpStandIn(pPort);
    vIdp.fServer.start();
    return vIdp;
  }

  public SamlIdpStandIn addAccount(String pAccount, Map<String, String> pAttributes) {
    fAccounts.put(pAccount, new LinkedHashMap<>(pAttributes));
    return this;
  }

  public String getEntityId() {
    return "http://127.0.0.1:" + fServer.getAddress().getPort() + "/metadata";
  }

  public void stop() {
    fServer.stop(0);
  }

  protected void metadata(HttpExchange pEx) throws IOException {
    try {
      Document vDoc = newDoc();
      Element vEntity = (Element) vDoc.appendChild(vDoc.createElementNS(NS_MD, "md:EntityDescriptor"));
      vEntity.setAttribute("entityID", getEntityId());
      Element vIdp = (Element) vEntity.appendChild(vDoc.createElementNS(NS_MD, "md:IDPSSODescriptor"));
      vIdp.setAttribute("protocolSupportEnumeration", NS_SAMLP);
      Element vKd = (Element) vIdp.appendChild(vDoc.createElementNS(NS_MD, "md:KeyDescriptor"));
      vKd.setAttribute("use", "signing");
      KeyInfoFactory vKif = XMLSignatureFactory.getInstance("DOM").getKeyInfoFactory();
      vKif.newKeyInfo(List.of(vKif.newKeyValue(fKey.getPublic()))).marshal(new javax.xml.crypto.dom.DOMStructure(vKd), null);
      Element vSso = (Element) vIdp.appendChild(vDoc.createElementNS(NS_MD, "md:SingleSignOnService"));
      vSso.setAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
      vSso.setAttribute("Location", "http://127.0.0.1:" + fServer.getAddress().getPort() + "/sso");
      send(pEx, 200, "application/samlmetadata+xml", serialize(vDoc));
    } catch (Exception e) {
      send(pEx, 500, "text/plain", e.toString());
    }
  }

  protected void sso(HttpExchange pEx) throws IOException {
    try {
      Map<String, String> vQs = parseQuery(pEx.getRequestURI().getRawQuery());
      // Only the SAMLRequest, RelayState and account parameters are read. The Signature and SigAlg
      // parameters that the HTTP-Redirect binding uses for a signed request are ignored. So a
      // signed request is accepted without verification and an unsigned one is never refused,
      // where a provider that requires signed requests would verify them or reject the request.
      byte[] vReqXml = new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(vQs.get("SAMLRequest"))), new Inflater(true)).readAllBytes();
      DocumentBuilderFactory vDbf = DocumentBuilderFactory.newInstance();
      vDbf.setNamespaceAware(true);
      vDbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Element vReq = vDbf.newDocumentBuilder().parse(new ByteArrayInputStream(vReqXml)).getDocumentElement();
      String vAcs = vReq.getAttribute("AssertionConsumerServiceURL");
      String vSp = vReq.getElementsByTagNameNS(NS_SAML, "Issuer").item(0).getTextContent();
      String vResponse = Base64.getEncoder().encodeToString(
          signedResponse(vQs.get("account"), vSp, vAcs, vReq.getAttribute("ID")).getBytes(StandardCharsets.UTF_8));
      String vRelay = vQs.get("RelayState");
      send(pEx, 200, "text/html; charset=UTF-8", "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + escape(vAcs) + "\">"
          + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + vResponse + "\"/>"
          + (vRelay != null ? "<input type=\"hidden\" name=\"RelayState\" value=\"" + escape(vRelay) + "\"/>" : "")
          + "<noscript><button>Continue</button></noscript></form></body></html>");
    } catch (Exception e) {
      send(pEx, 400, "text/plain", "Bad AuthnRequest: " + e);
    }
  }

  /** A Response for the account (AuthnFailed when unknown) to this service provider, its assertion signed. */
  public String signedResponse(String pAccount, String pSpEntityId, String pAcsUrl, String pInResponseTo) throws Exception {
    Instant vNow = Instant.now();
    Document vDoc = newDoc();
    Element vResp = (Element) vDoc.appendChild(vDoc.createElementNS(NS_SAMLP, "samlp:Response"));
    // Declared as attributes, so that the canonical form signed here is the one of the parsed document.
    vResp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:samlp", NS_SAMLP);
    vResp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", NS_SAML);
    vResp.setAttribute("ID", "_" + UUID.randomUUID());
    vResp.setAttribute("Version", "2.0");
    vResp.setAttribute("IssueInstant", vNow.toString());
    vResp.setAttribute("Destination", pAcsUrl);
    if (pInResponseTo != null) vResp.setAttribute("InResponseTo", pInResponseTo);
    text(vResp, NS_SAML, "saml:Issuer", getEntityId());
    Map<String, String> vAttrs = pAccount == null ? null : fAccounts.get(pAccount);
    Element vStatusCode = (Element) vResp.appendChild(vDoc.createElementNS(NS_SAMLP, "samlp:Status")).appendChild(vDoc.createElementNS(NS_SAMLP, "samlp:StatusCode"));
    if (vAttrs == null) {
      vStatusCode.setAttribute("Value", "urn:oasis:names:tc:SAML:2.0:status:Responder");
      ((Element) vStatusCode.appendChild(vDoc.createElementNS(NS_SAMLP, "samlp:StatusCode"))).setAttribute("Value", "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed");
      sign(vResp, vResp.getElementsByTagNameNS(NS_SAMLP, "Status").item(0));
      return serialize(vDoc);
    }
    vStatusCode.setAttribute("Value", "urn:oasis:names:tc:SAML:2.0:status:Success");
    Element vAss = (Element) vResp.appendChild(vDoc.createElementNS(NS_SAML, "saml:Assertion"));
    vAss.setAttribute("ID", "_" + UUID.randomUUID());
    vAss.setAttribute("Version", "2.0");
    vAss.setAttribute("IssueInstant", vNow.toString());
    text(vAss, NS_SAML, "saml:Issuer", getEntityId());
    Element vSubject = (Element) vAss.appendChild(vDoc.createElementNS(NS_SAML, "saml:Subject"));
    text(vSubject, NS_SAML, "saml:NameID", pAccount).setAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
    Element vConf = (Element) vSubject.appendChild(vDoc.createElementNS(NS_SAML, "saml:SubjectConfirmation"));
    vConf.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
    Element vConfData = (Element) vConf.appendChild(vDoc.createElementNS(NS_SAML, "saml:SubjectConfirmationData"));
    vConfData.setAttribute("Recipient", pAcsUrl);
    vConfData.setAttribute("NotOnOrAfter", vNow.plusSeconds(300).toString());
    if (pInResponseTo != null) vConfData.setAttribute("InResponseTo", pInResponseTo);
    Element vCond = (Element) vAss.appendChild(vDoc.createElementNS(NS_SAML, "saml:Conditions"));
    vCond.setAttribute("NotBefore", vNow.minusSeconds(5).toString());
    vCond.setAttribute("NotOnOrAfter", vNow.plusSeconds(300).toString());
    text((Element) vCond.appendChild(vDoc.createElementNS(NS_SAML, "saml:AudienceRestriction")), NS_SAML, "saml:Audience", pSpEntityId);
    Element vAuthn = (Element) vAss.appendChild(vDoc.createElementNS(NS_SAML, "saml:AuthnStatement"));
    vAuthn.setAttribute("AuthnInstant", vNow.toString());
    text((Element) vAuthn.appendChild(vDoc.createElementNS(NS_SAML, "saml:AuthnContext")), NS_SAML, "saml:AuthnContextClassRef",
        "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified");
    Element vStatement = (Element) vAss.appendChild(vDoc.createElementNS(NS_SAML, "saml:AttributeStatement"));
    for (Map.Entry<String, String> vAttr : vAttrs.entrySet()) {
      Element vA = (Element) vStatement.appendChild(vDoc.createElementNS(NS_SAML, "saml:Attribute"));
      vA.setAttribute("Name", vAttr.getKey());
      text(vA, NS_SAML, "saml:AttributeValue", vAttr.getValue());
    }
    sign(vAss, vSubject);
    return serialize(vDoc);
  }

  /** Signs pElt (enveloped signature inserted before pBefore). */
  protected void sign(Element pElt, org.w3c.dom.Node pBefore) throws Exception {
    pElt.setIdAttributeNS(null, "ID", true);
    XMLSignatureFactory vFac = XMLSignatureFactory.getInstance("DOM");
    Reference vRef = vFac.newReference("#" + pElt.getAttribute("ID"), vFac.newDigestMethod(DigestMethod.SHA256, null),
        List.of(vFac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), vFac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
        null, null);
    SignedInfo vSi = vFac.newSignedInfo(vFac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        vFac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(vRef));
    DOMSignContext vCtx = new DOMSignContext(fKey.getPrivate(), pElt, pBefore);
    vCtx.setDefaultNamespacePrefix("ds");
    vFac.newXMLSignature(vSi, (KeyInfo) null).sign(vCtx);
  }

  protected static Element text(Element pParent, String pNs, String pName, String pText) {
    Element vElt = (Element) pParent.appendChild(pParent.getOwnerDocument().createElementNS(pNs, pName));
    vElt.setTextContent(pText);
    return vElt;
  }

  protected static Document newDoc() throws Exception {
    DocumentBuilderFactory vDbf = DocumentBuilderFactory.newInstance();
    vDbf.setNamespaceAware(true);
    return vDbf.newDocumentBuilder().newDocument();
  }

  protected static String serialize(Document pDoc) throws Exception {
    StringWriter vOut = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(pDoc), new StreamResult(vOut));
    return vOut.toString();
  }

  protected static String escape(String pText) {
    return pText.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
  }

  protected static Map<String, String> parseQuery(String pQs) {
    Map<String, String> vMap = new HashMap<>();
    if (pQs != null) {
      for (String vPair : pQs.split("&")) {
        int vEq = vPair.indexOf('=');
        if (vEq > 0) vMap.put(URLDecoder.decode(vPair.substring(0, vEq), StandardCharsets.UTF_8), URLDecoder.decode(vPair.substring(vEq + 1), StandardCharsets.UTF_8));
      }
    }
    return vMap;
  }

  protected static void send(HttpExchange pEx, int pStatus, String pType, String pBody) throws IOException {
    byte[] vBody = pBody.getBytes(StandardCharsets.UTF_8);
    pEx.getResponseHeaders().add("Content-Type", pType);
    pEx.sendResponseHeaders(pStatus, vBody.length);
    try (OutputStream vOut = pEx.getResponseBody()) {
      vOut.write(vBody);
    }
  }

  /** Usage: SamlIdpStandIn port account… (each account gets a mail attribute). */
  public static void main(String[] pArgs) throws Exception {
    SamlIdpStandIn vIdp = start(Integer.parseInt(pArgs[0]));
    for (int i = 1; i < pArgs.length; i++) {
      vIdp.addAccount(pArgs[i], Map.of("mail", pArgs[i] + "@example.org"));
    }
    System.out.println("SAML stand-in metadata: " + vIdp.getEntityId());
  }
}
