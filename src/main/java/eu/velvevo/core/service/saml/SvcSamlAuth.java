/*
 * Configures SAML sign-in and resolves identity providers from their metadata. Each Idp keeps its
 * metadata location and configured codes. On first use, under its own lock, it loads the entity
 * id, the HTTP-Redirect sign-on URL and the signing keys, and its getters trigger that load.
 * getIdp picks a provider by code. The static helpers parseXml, children and firstChild do the XML
 * reading, and newDialog gives each dialog this service.
 */
package eu.velvevo.core.service.saml;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SAML 2.0 sign-in (service provider side). The <code>Login</code> cdAction sends the user to the
 * identity provider with an AuthnRequest (HTTP-Redirect binding); the provider posts its signed
 * Response back to the <code>Acs</code> cdAction (HTTP-POST binding), which checks it against the
 * keys of the provider's metadata, then runs the configured steps (loginSamlUser,
 * createOrUpdateSamlUser, setUserFieldFromSaml) to find or create the account.
 */
public class SvcSamlAuth extends SvcUserSelfMgr {

  public static final TracePoint sTrace = TraceMgr.register("eu.velvevo.core.service.saml.SvcSamlAuth");

  public static final String NS_SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
  public static final String NS_SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
  /**
   * children and firstChild match namespace URIs exactly, so metadata elements must use these SAML
   * metadata and XML signature namespaces.
   */
  public static final String NS_MD = "urn:oasis:names:tc:SAML:2.0:metadata";
  public static final String NS_DS = "http://www.w3.org/2000/09/xmldsig#";

  /** Why a SAML sign-in failed. */
  public enum EUserLoginSamlErrorResult {
    accountNotFound, accountDisabled, authnFailed, badResponse, otherFailure
  }

  /** How the failure is given to <code>redirectOnErrorUrl</code>: as a query parameter or in the fragment. */
  public enum ERedirectErrorFormatParams {
    queryString, hash
  }

  /** An identity provider, known by its metadata. */
  public class Idp {
    protected final String fMetadataUrl;
    protected final String fAuthMethod;
    protected final String fNameIdFormat;
    protected final String fSharedSecret;
    /**
     * These start null and are filled by loadMetadata.
     */
    protected String fEntityId;
    protected String fSsoUrl;
    protected List<PublicKey> fKeys;

    protected Idp(String pMetadataUrl, String pAuthMethod, String pNameIdFormat, String pSharedSecret) {
      fMetadataUrl = pMetadataUrl;
      fAuthMethod = pAuthMethod;
      fNameIdFormat = pNameIdFormat;
      fSharedSecret = pSharedSecret;
    }

    /** The code stored as the authMethod of the accounts it signs in: authMethod, else its entity id. */
    public String getCode() {
      // An Idp without authMethod is coded by its entity id, so reading the code may load the
      // metadata.
      return fAuthMethod != null ? fAuthMethod : getEntityId();
    }

    public String getNameIdFormat() {
      return fNameIdFormat;
    }

    public String getEntityId() {
      loadMetadata();
      return fEntityId;
    }

    public String getSsoUrl() {
      loadMetadata();
      return fSsoUrl;
    }

    public List<PublicKey> getSigningKeys() {
      loadMetadata();
      return fKeys;
    }

    /** Reads the metadata (an http(s) URL or a local file) once. */
    protected synchronized void loadMetadata() {
      // fKeys is set last and only on success, so it marks a completed load; after a failure it
      // stays null and the next getter reads the metadata again.
      if (fKeys != null) {
        return;
      }
      // A location starting with "http" is fetched with openUrl's timeouts; anything else is read
      // as a local file path.
      try (InputStream vIn = fMetadataUrl.startsWith("http") ? openUrl(fMetadataUrl) : Files.newInputStream(Path.of(fMetadataUrl))) {
        Element vEntity = parseXml(vIn.readAllBytes()).getDocumentElement();
        fEntityId = vEntity.getAttribute("entityID");
        // Only the first IDPSSODescriptor directly under the root is read.
        Element vIdp = firstChild(vEntity, NS_MD, "IDPSSODescriptor");
        if (vIdp == null) {
          throw new ScException("No IDPSSODescriptor in the metadata.");
        }
        for (Element vSso : children(vIdp, NS_MD, "SingleSignOnService")) {
          // When several HTTP-Redirect services are listed, the last one wins, since each
          // overwrites fSsoUrl.
          if (vSso.getAttribute("Binding").endsWith(":HTTP-Redirect")) {
            fSsoUrl = vSso.getAttribute("Location");
          }
        }
        List<PublicKey> vKeys = new ArrayList<>();
        for (Element vKd : children(vIdp, NS_MD, "KeyDescriptor")) {
          // A KeyDescriptor with no use attribute counts as signing; one marked for encryption is
          // skipped.
          if (vKd.getAttribute("use").isEmpty() || vKd.getAttribute("use").equals("signing")) {
            // getElementsByTagNameNS searches all descendants, so certificates nested inside
            // KeyInfo and X509Data are found.
            NodeList vCerts = vKd.getElementsByTagNameNS(NS_DS, "X509Certificate");
            for (int i = 0; i < vCerts.getLength(); i++) {
              // Certificate text may contain line breaks, which the MIME decoder skips.
              vKeys.add(CertificateFactory.getInstance("X.509")
                  .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(vCerts.item(i).getTextContent()))).getPublicKey());
            }
            NodeList vRsa = vKd.getElementsByTagNameNS(NS_DS, "RSAKeyValue");
            for (int i = 0; i < vRsa.getLength(); i++) {
              Element vKv = (Element) vRsa.item(i);
              // Signum 1 reads the decoded bytes as an unsigned big-endian number, so a first byte
              // of 0x80 or more does not make the value negative.
              vKeys.add(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                  new BigInteger(1, Base64.getMimeDecoder().decode(firstChild(vKv, NS_DS, "Modulus").getTextContent())),
                  new BigInteger(1, Base64.getMimeDecoder().decode(firstChild(vKv, NS_DS, "Exponent").getTextContent())))));
            }
          }
        }
        // Both are required; with either missing, fKeys stays null and the load fails.
        if (fSsoUrl == null || vKeys.isEmpty()) {
          throw new ScException("The metadata gives no HTTP-Redirect sign-on service or no signing key.");
        }
        fKeys = vKeys;
      } catch (ScException e) {
        // ScExceptions thrown above pass unchanged rather than being wrapped again.
        throw e;
      } catch (Exception e) {
        // Other failures, such as a missing Modulus or Exponent or an unparsable certificate,
        // become one ScException naming the metadata location.
        throw new ScException("Metadata of the identity provider unreadable at '" + fMetadataUrl + "': " + e.getMessage());
      }
    }
  }

  protected String fSessionMgrCode;
  protected String fRedirectOnErrorUrl;
  /**
   * Failures go to redirectOnErrorUrl as a query parameter unless setRedirectFormat picks hash.
   */
  protected ERedirectErrorFormatParams fRedirectFormat = ERedirectErrorFormatParams.queryString;
  protected String fCipherCoder;

  protected Path fKeyStoreSignPath;
  protected String fKeyStoreSignType;
  protected String fKeyStoreSignEntry;
  protected String fKeyStoreSignPassword;
  protected Path fKeyStoreEncPath;
  protected String fKeyStoreEncType;
  protected String fKeyStoreEncEntry;
  protected String fKeyStoreEncPassword;

  protected String fPrefBinding;
  protected String fProviderName;
  /** The entity id of this service provider. */
  protected String fIssuer;
  /** The public URL of this service (its assertion consumer is this URL with cdaction=Acs). */
  protected String fPublicSvcUrl;

  /**
   * Searched in declaration order by getIdp; the first one is the default.
   */
  protected final List<Idp> fIdps = new ArrayList<>();
  /**
   * A set, so adding the same format twice keeps one entry.
   */
  protected final Set<String> fAllowedNameIdFormats = new HashSet<>();

  public void setSessionMgrCode(String pCode) {
    fSessionMgrCode = pCode;
  }

  public void setRedirectOnErrorUrl(String pUrl) {
    fRedirectOnErrorUrl = pUrl;
  }

  public void setRedirectFormat(ERedirectErrorFormatParams pFormat) {
    fRedirectFormat = pFormat;
  }

  public void setCipherCoder(String pCipherSvcCd) {
    fCipherCoder = pCipherSvcCd;
  }

  public void setKeyStoreSignPath(Path pPath) {
    fKeyStoreSignPath = pPath;
  }

  public void setKeyStoreEncPath(Path pPath) {
    fKeyStoreEncPath = pPath;
  }

  public void addIdp(String pMetadataUrl, String pAuthMethod, String pNameIdFormat, String pSharedSecret) {
    fIdps.add(new Idp(pMetadataUrl, pAuthMethod, pNameIdFormat, pSharedSecret));
  }

  public void addAllowedNameIdFormat(String pFormat) {
    fAllowedNameIdFormats.add(pFormat);
  }

  /** The provider of this code, or the first one when pCode is null. */
  public Idp getIdp(String pCode) {
    for (Idp vIdp : fIdps) {
      // authMethod is compared first, and only when it differs is the entity id read, which loads
      // that provider's metadata and can throw. Example: with providers A (authMethod "corp") and
      // B, code "corp" returns A without loading anything.
      if (pCode == null || pCode.equals(vIdp.fAuthMethod) || pCode.equals(vIdp.getEntityId())) {
        return vIdp;
      }
    }
    // With a null code this is reached only when no provider is declared.
    throw new ScException(pCode == null ? "No identity provider declared." : "Unknown identity provider '" + pCode + "'.");
  }

  public String getRedirectOnErrorUrl() {
    return fRedirectOnErrorUrl;
  }

  public ERedirectErrorFormatParams getRedirectFormat() {
    return fRedirectFormat;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcSamlAuthDialog(this);
  }

  protected static InputStream openUrl(String pUrl) throws Exception {
    // 10 s to connect and 30 s to read, so an unreachable provider fails the metadata load rather
    // than blocking it.
    URLConnection vCon = new URL(pUrl).openConnection();
    vCon.setConnectTimeout(10000);
    vCon.setReadTimeout(30000);
    return vCon.getInputStream();
  }

  /** Parses XML without DTD. */
  public static Document parseXml(byte[] pXml) throws Exception {
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for getNamespaceURI and getLocalName, on which children
    // matches.
    vFactory.setNamespaceAware(true);
    // Any DOCTYPE is rejected, so no DTD or external entity is read while parsing.
    vFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    vFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    vFactory.setExpandEntityReferences(false);
    return vFactory.newDocumentBuilder().parse(new ByteArrayInputStream(pXml));
  }

  public static List<Element> children(Element pParent, String pNs, String pLocalName) {
    List<Element> vList = new ArrayList<>();
    for (org.w3c.dom.Node vChild = pParent.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      // Only direct element children count; text, comments and elements without a namespace never
      // match.
      if (vChild instanceof Element && pNs.equals(vChild.getNamespaceURI()) && pLocalName.equals(vChild.getLocalName())) {
        vList.add((Element) vChild);
      }
    }
    return vList;
  }

  public static Element firstChild(Element pParent, String pNs, String pLocalName) {
    // A null parent yields null, so nested firstChild lookups need no checks in between.
    List<Element> vList = pParent == null ? List.of() : children(pParent, pNs, pLocalName);
    return vList.isEmpty() ? null : vList.get(0);
  }
}
