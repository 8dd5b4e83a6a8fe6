/*
 * Runs SAML sign-in for a user self-management service in two actions. Login builds an
 * AuthnRequest, deflates and encodes it, and stores a redirect to the provider's SSO URL. Acs
 * decodes the posted response and checks its signature, status, issuer, validity window, audience
 * and NameID format, collecting the name ID and attributes. It then runs the service's steps.
 * READER fills the request fields before execution, and getDialogResult stores the frame that
 * SENDER later uses to set the session cookie before it either redirects or writes JSON.
 */
package eu.velvevo.core.service.saml;

import static eu.velvevo.core.service.saml.SvcSamlAuth.NS_DS;
import static eu.velvevo.core.service.saml.SvcSamlAuth.NS_SAML;
import static eu.velvevo.core.service.saml.SvcSamlAuth.NS_SAMLP;
import static eu.velvevo.core.service.saml.SvcSamlAuth.children;
import static eu.velvevo.core.service.saml.SvcSamlAuth.firstChild;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;

import java.io.ByteArrayOutputStream;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;

/**
 * The SAML sign-in dialog. <code>Login</code> (default, GET) redirects to the identity provider
 * (<code>idp</code>: its code, the first one by default; <code>RelayState</code> passed through).
 * <code>Acs</code> (POST <code>SAMLResponse</code>) checks the response and runs the service's
 * steps: it opens a session of the account through the frame's auth connector and answers its
 * cookie with <code>{"account", "authMethod"}</code> (a redirect to <code>RelayState</code> when
 * given), or on failure redirects to <code>redirectOnErrorUrl</code> with <code>samlError=…</code>
 * (403 JSON without that URL).
 */
public class SvcSamlAuthDialog extends SvcUserSelfMgrDialog {

  @SafeCdAction
  public static final String CDACTION_Login = "Login";

  public static final String CDACTION_Acs = "Acs";

  /** Allowed clock difference with the identity provider. */
  protected static final long SKEW_S = 120;

  /**
   * Raw request values copied by READER; any parameter absent from the request stays null.
   */
  protected String fIdpCode;
  protected String fSamlResponse;
  protected String fRelayState;
  /**
   * Captured in getDialogResult and read by SENDER, which casts it to a servlet frame to reach the
   * auth connector.
   */
  protected IExecFrame fExecFrame;

  protected SvcSamlAuth.Idp fIdp;
  /**
   * When non-null, SENDER redirects here instead of writing a JSON body.
   */
  protected String fRedirectUrl;
  protected String fProcessedAccount;
  protected String fNameId;
  protected String fNameIdFormat;
  /**
   * Keeps attribute names in first-seen order; values of several Attribute elements with the same
   * Name accumulate in one list.
   */
  protected final Map<String, List<String>> fSamlAttributes = new LinkedHashMap<>();

  public static final ReaderParamsBase READER = new ReaderParamsBase() {
    @Override
    public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) {
      SvcSamlAuthDialog vDialog = (SvcSamlAuthDialog) pDialog;
      vDialog.fIdpCode = pRequest.getParameter("idp");
      vDialog.fSamlResponse = pRequest.getParameter("SAMLResponse");
      vDialog.fRelayState = pRequest.getParameter("RelayState");
    }
  };

  /**
   * The cookie is set before any redirect because sendRedirect commits the response, after which
   * no header can be added.
   */
  public static final SenderHttpResponseBase SENDER = new SenderHttpResponseBase() {
    @Override
    protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
      SvcSamlAuthDialog vDialog = (SvcSamlAuthDialog) pDialog;
      if (vDialog.getProcessedUser() != null) {
        IExecFrameHttpServlet vFrame = (IExecFrameHttpServlet) vDialog.fExecFrame;
        vFrame.getAuthConnector().setCookieSession(new ArrayList<>(), vDialog.getProcessedUser(), pReq, pResp, vFrame);
      }
      if (vDialog.fRedirectUrl != null) {
        pResp.sendRedirect(vDialog.fRedirectUrl);
        return;
      }
      // Reached only without a redirect: success without RelayState answers 200 with the account,
      // failure without an error URL answers 403.
      pResp.setContentType("application/json; charset=UTF-8");
      Map<String, Object> vAnswer = new LinkedHashMap<>();
      if (vDialog.getProcessedUser() != null) {
        vAnswer.put("account", vDialog.getProcessedUser().getAccount());
        vAnswer.put("authMethod", vDialog.getProcessedUser().getExtendedProperty("authMethod"));
      } else {
        pResp.setStatus(HttpServletResponse.SC_FORBIDDEN);
        vAnswer.put("samlError", String.valueOf(vDialog.getMainResult()));
      }
      try (Writer vWriter = getWriterUTF8(pResp)) {
        vWriter.write(JsonSerializer.stringify(vAnswer));
      }
    }
  };

  public SvcSamlAuthDialog(SvcSamlAuth pService) {
    super(pService);
  }

  @Override
  public SvcSamlAuth getService() {
    return (SvcSamlAuth) fService;
  }

  public SvcSamlAuth.Idp getIdp() {
    return fIdp;
  }

  public void setProcessedAccount(String pAccount) {
    fProcessedAccount = pAccount;
  }

  public String getProcessedAccount() {
    return fProcessedAccount;
  }

  public String getNameId() {
    return fNameId;
  }

  public Map<String, List<String>> getSamlAttributes() {
    return fSamlAttributes;
  }

  @Override
  public String getDefaultCdAction() {
    return CDACTION_Login;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A reader declared in the exec frame takes precedence over READER.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : READER;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // SENDER depends on this call having stored the frame before the result is sent.
    fExecFrame = pExecFrame;
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SENDER;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    SvcSamlAuth vSvc = getService();
    if (CDACTION_Login.equals(fCdAction)) {
      fIdp = vSvc.getIdp(fIdpCode);
      // The separator follows the SSO URL's query string: "sso?t=1" becomes
      // "sso?t=1&SAMLRequest=…", while "sso" becomes "sso?SAMLRequest=…".
      fRedirectUrl = fIdp.getSsoUrl() + (fIdp.getSsoUrl().contains("?") ? "&" : "?") + "SAMLRequest=" + encode(deflate(buildAuthnRequest()))
          + (fRelayState != null ? "&RelayState=" + URLEncoder.encode(fRelayState, StandardCharsets.UTF_8) : "");
      return this;
    }
    if (CDACTION_Acs.equals(fCdAction)) {
      fIdp = vSvc.getIdp(fIdpCode);
      // A null return means every check passed and the name ID and attributes are filled.
      SvcSamlAuth.EUserLoginSamlErrorResult vFault = readResponse();
      if (vFault != null) {
        setMainResult(vFault);
      } else if (!vSvc.execSteps(this) || getProcessedUser() == null) {
        if (getMainResult() == null) {
          setMainResult(SvcSamlAuth.EUserLoginSamlErrorResult.otherFailure);
        }
        setProcessedUser(null);
      }
      if (SvcSamlAuth.sTrace.isEnabled()) {
        SvcSamlAuth.sTrace.publishDebug("SAML sign-in of '" + fNameId + "': " + (getProcessedUser() != null ? "ok" : getMainResult()));
      }
      if (getProcessedUser() != null) {
        // A null RelayState leaves no redirect, so the JSON answer is sent.
        fRedirectUrl = fRelayState;
      } else if (vSvc.getRedirectOnErrorUrl() != null) {
        String vUrl = vSvc.getRedirectOnErrorUrl();
        // The hash format puts the error in the fragment whatever the URL holds. For example,
        // "login?x=1" gives "login?x=1&samlError=badResponse", and with the hash format
        // "login?x=1#samlError=badResponse".
        char vSep = vSvc.getRedirectFormat() == SvcSamlAuth.ERedirectErrorFormatParams.hash ? '#' : vUrl.contains("?") ? '&' : '?';
        fRedirectUrl = vUrl + vSep + "samlError=" + getMainResult();
      }
      return this;
    }
    return super.xExecuteDialog();
  }

  protected String buildAuthnRequest() {
    SvcSamlAuth vSvc = getService();
    // The ID gets a leading underscore because an XML ID may not start with a digit, which a UUID
    // can. The assertion consumer URL points the provider back to this dialog's Acs action.
    StringBuilder vXml = new StringBuilder("<samlp:AuthnRequest xmlns:samlp=\"").append(NS_SAMLP).append("\" xmlns:saml=\"").append(NS_SAML)
        .append("\" ID=\"_").append(UUID.randomUUID()).append("\" Version=\"2.0\" IssueInstant=\"").append(Instant.now())
        .append("\" Destination=\"").append(xmlAttr(fIdp.getSsoUrl())).append("\" ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\"")
        .append(" AssertionConsumerServiceURL=\"").append(xmlAttr(vSvc.fPublicSvcUrl + "?cdaction=" + CDACTION_Acs)).append('"');
    if (vSvc.fProviderName != null) {
      vXml.append(" ProviderName=\"").append(xmlAttr(vSvc.fProviderName)).append('"');
    }
    vXml.append("><saml:Issuer>").append(xmlAttr(vSvc.fIssuer)).append("</saml:Issuer>");
    if (fIdp.getNameIdFormat() != null) {
      // NameIDPolicy is sent only when the provider entry names a format.
      vXml.append("<samlp:NameIDPolicy Format=\"").append(xmlAttr(fIdp.getNameIdFormat())).append("\" AllowCreate=\"true\"/>");
    }
    return vXml.append("</samlp:AuthnRequest>").toString();
  }

  /** Reads and checks the posted response; null when it is valid, else the fault. */
  protected SvcSamlAuth.EUserLoginSamlErrorResult readResponse() {
    try {
      if (fSamlResponse == null) {
        throw new ScException("No SAMLResponse.");
      }
      // The MIME decoder tolerates line breaks in the posted Base64.
      Element vResp = SvcSamlAuth.parseXml(Base64.getMimeDecoder().decode(fSamlResponse)).getDocumentElement();
      if (!NS_SAMLP.equals(vResp.getNamespaceURI()) || !"Response".equals(vResp.getLocalName())) {
        throw new ScException("Not a SAML Response.");
      }
      // Declaring ID as an ID attribute lets a signature reference "#id" resolve to this element
      // during validation.
      vResp.setIdAttributeNS(null, "ID", true);
      Element vStatus = firstChild(firstChild(vResp, NS_SAMLP, "Status"), NS_SAMLP, "StatusCode");
      List<Element> vAssertions = children(vResp, NS_SAML, "Assertion");
      // With zero or several assertions, an explicit non-success status yields authnFailed without
      // a signature check; anything else becomes badResponse.
      if (vAssertions.size() != 1) {
        if (vStatus != null && !vStatus.getAttribute("Value").endsWith(":Success")) {
          return SvcSamlAuth.EUserLoginSamlErrorResult.authnFailed;
        }
        throw new ScException("A response must hold one (unencrypted) assertion.");
      }
      Element vAssertion = vAssertions.get(0);
      vAssertion.setIdAttributeNS(null, "ID", true);
      // The signature must cover the assertion read: its own, or the response's.
      Element vSignature = firstChild(vAssertion, NS_DS, "Signature");
      if (vSignature == null) {
        vSignature = firstChild(vResp, NS_DS, "Signature");
      }
      // checkSignature also requires that the single reference points at the signature's parent,
      // so a signature elsewhere cannot vouch for this assertion.
      if (vSignature == null || !checkSignature(vSignature)) {
        throw new ScException("Response not signed by the identity provider.");
      }
      // With one assertion, the status is trusted only after the signature has passed.
      if (vStatus == null || !vStatus.getAttribute("Value").endsWith(":Success")) {
        return SvcSamlAuth.EUserLoginSamlErrorResult.authnFailed;
      }
      Element vIssuer = firstChild(vAssertion, NS_SAML, "Issuer");
      if (vIssuer == null || !vIssuer.getTextContent().trim().equals(fIdp.getEntityId())) {
        throw new ScException("Assertion from another issuer.");
      }
      Instant vNow = Instant.now();
      Element vConditions = firstChild(vAssertion, NS_SAML, "Conditions");
      if (vConditions != null) {
        // Both bounds allow SKEW_S seconds. At 12:00:00, a NotBefore of 12:01:30 passes but
        // 12:02:01 fails, and a NotOnOrAfter of 11:58:30 passes but 11:57:59 fails. Instant.parse
        // throws on non-ISO instants, which leads to badResponse.
        if (!vConditions.getAttribute("NotBefore").isEmpty() && Instant.parse(vConditions.getAttribute("NotBefore")).isAfter(vNow.plusSeconds(SKEW_S))
            || !vConditions.getAttribute("NotOnOrAfter").isEmpty() && !Instant.parse(vConditions.getAttribute("NotOnOrAfter")).isAfter(vNow.minusSeconds(SKEW_S))) {
          throw new ScException("Assertion out of its validity period.");
        }
        // Every AudienceRestriction present must list this service's issuer; an assertion without
        // restrictions passes.
        for (Element vAr : children(vConditions, NS_SAML, "AudienceRestriction")) {
          boolean vForUs = false;
          for (Element vAud : children(vAr, NS_SAML, "Audience")) {
            vForUs |= vAud.getTextContent().trim().equals(getService().fIssuer);
          }
          if (!vForUs) {
            throw new ScException("Assertion for another audience.");
          }
        }
      }
      Element vNameId = firstChild(firstChild(vAssertion, NS_SAML, "Subject"), NS_SAML, "NameID");
      if (vNameId == null) {
        throw new ScException("No NameID.");
      }
      fNameId = vNameId.getTextContent().trim();
      fNameIdFormat = vNameId.getAttribute("Format");
      // An empty allowed set accepts any format.
      if (!getService().fAllowedNameIdFormats.isEmpty() && !getService().fAllowedNameIdFormats.contains(fNameIdFormat)) {
        throw new ScException("NameID format not allowed: " + fNameIdFormat);
      }
      for (Element vStatement : children(vAssertion, NS_SAML, "AttributeStatement")) {
        for (Element vAttr : children(vStatement, NS_SAML, "Attribute")) {
          List<String> vValues = fSamlAttributes.computeIfAbsent(vAttr.getAttribute("Name"), k -> new ArrayList<>());
          for (Element vValue : children(vAttr, NS_SAML, "AttributeValue")) {
            // Attribute values are stored untrimmed, unlike the name ID and issuer.
            vValues.add(vValue.getTextContent());
          }
        }
      }
      return null;
    } catch (Exception e) {
      if (SvcSamlAuth.sTrace.isEnabled()) {
        SvcSamlAuth.sTrace.publishDebug("Bad SAML response: " + e.getMessage());
      }
      return SvcSamlAuth.EUserLoginSamlErrorResult.badResponse;
    }
  }

  /** True when the signature, by one of the provider's keys, covers the element that holds it. */
  protected boolean checkSignature(Element pSignature) throws Exception {
    // The parent is the assertion or the response, matching the element whose ID the reference
    // must name.
    Element vSigned = (Element) pSignature.getParentNode();
    for (PublicKey vKey : fIdp.getSigningKeys()) {
      DOMValidateContext vCtx = new DOMValidateContext(vKey, pSignature);
      XMLSignature vSig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(vCtx);
      List<?> vRefs = vSig.getSignedInfo().getReferences();
      // Exactly one reference to "#"+parent ID is required, for example "#_abc" for ID "_abc".
      // Otherwise the method returns false at once without trying further keys.
      if (vRefs.size() != 1 || !("#" + vSigned.getAttribute("ID")).equals(((Reference) vRefs.get(0)).getURI())) {
        return false;
      }
      // A failed validation moves on to the next key; with no keys at all the result is false.
      if (vSig.validate(vCtx)) {
        return true;
      }
    }
    return false;
  }

  protected static byte[] deflate(String pXml) throws Exception {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    // The nowrap flag produces raw DEFLATE without a zlib header, as the SAML HTTP-Redirect
    // binding expects. Closing the stream writes the final block before toByteArray.
    try (DeflaterOutputStream vDef = new DeflaterOutputStream(vOut, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
      vDef.write(pXml.getBytes(StandardCharsets.UTF_8));
    }
    return vOut.toByteArray();
  }

  protected static String encode(byte[] pBytes) {
    // URL encoding is needed because Base64 output may contain "+", "/" and "=".
    return URLEncoder.encode(Base64.getEncoder().encodeToString(pBytes), StandardCharsets.UTF_8);
  }

  protected static String xmlAttr(String pText) {
    // The ampersand is replaced first so the entities added later are not escaped again; null
    // gives an empty string.
    return pText == null ? "" : pText.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }
}
