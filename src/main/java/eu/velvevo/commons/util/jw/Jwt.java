package eu.velvevo.commons.util.jw;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.ScException;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

/**
 * A JSON Web Token in compact form (header.body.signature), signed with RSA (RS256, RS384, RS512)
 * or ECDSA (ES256, ES384, ES512).
 */
public class Jwt {
  protected final String fSigned;
  protected final byte[] fSignature;
  protected final Map<String, Object> fHeader;
  protected final Map<String, Object> fBody;

  protected Jwt(String pSigned, byte[] pSignature, Map<String, Object> pHeader, Map<String, Object> pBody) {
    fSigned = pSigned;
    fSignature = pSignature;
    fHeader = pHeader;
    fBody = pBody;
  }

  @SuppressWarnings("unchecked")
  public static Jwt parse(String pToken) throws Exception {
    if (pToken == null) {
      throw new ScException("No token.");
    }
    String[] vParts = pToken.split("\\.", -1);
    if (vParts.length != 3) {
      throw new ScException("A JWT has three parts.");
    }
    Base64.Decoder vDec = Base64.getUrlDecoder();
    JsonParser vParser = new JsonParser();
    return new Jwt(vParts[0] + "." + vParts[1], vDec.decode(vParts[2]),
        (Map<String, Object>) vParser.parseValue(new String(vDec.decode(vParts[0]), StandardCharsets.UTF_8)),
        (Map<String, Object>) vParser.parseValue(new String(vDec.decode(vParts[1]), StandardCharsets.UTF_8)));
  }

  /** The "kid" of the header, or null. */
  public String getKeyId() {
    return (String) fHeader.get("kid");
  }

  public String getAlgorithm() {
    return (String) fHeader.get("alg");
  }

  public Map<String, Object> getHeader() {
    return fHeader;
  }

  public Map<String, Object> getBody() {
    return fBody;
  }

  /** Throws when the token is not signed by this key with its header's algorithm. */
  public void checkSignature(PublicKey pKey) throws Exception {
    if (pKey == null) {
      throw new ScException("No key to check the token signed by key '" + getKeyId() + "'.");
    }
    String vAlg = getAlgorithm();
    if (vAlg == null || vAlg.length() != 5) {
      throw new ScException("Unsupported JWT algorithm: " + vAlg);
    }
    String vBits = vAlg.substring(2);
    Signature vSig;
    if (vAlg.startsWith("RS")) {
      vSig = Signature.getInstance("SHA" + vBits + "withRSA");
    } else if (vAlg.startsWith("ES")) {
      // JWS carries the raw r|s pair; the JDK reads it in P1363 form.
      vSig = Signature.getInstance("SHA" + vBits + "withECDSAinP1363Format");
    } else {
      throw new ScException("Unsupported JWT algorithm: " + vAlg);
    }
    vSig.initVerify(pKey);
    vSig.update(fSigned.getBytes(StandardCharsets.US_ASCII));
    if (!vSig.verify(fSignature)) {
      throw new ScException("Bad JWT signature.");
    }
  }
}
