/*
 * Builds a Java PublicKey from the string fields of a JWK map. It chooses RSA or EC by kty and
 * throws ScException for any other type or curve.
 */
package eu.velvevo.commons.util.jw;

import eu.velvevo.commons.util.lang.ScException;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Map;

/**
 * JSON Web Keys.
 */
public class Jwk {

  /** The public key of a JWK map: RSA (n, e) or EC (crv P-256/P-384/P-521, x, y). */
  public static PublicKey parseJwPublicKey(Map<String, String> pJwk) throws Exception {
    // JWK numbers are base64url without padding, which this decoder accepts.
    Base64.Decoder vDec = Base64.getUrlDecoder();
    String vKty = pJwk.get("kty");
    if ("RSA".equals(vKty)) {
      // Signum 1 reads the bytes as a positive big-endian number, so a first byte of 0x80 or more
      // is not taken as a sign.
      return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, vDec.decode(pJwk.get("n"))), new BigInteger(1, vDec.decode(pJwk.get("e")))));
    }
    if ("EC".equals(vKty)) {
      String vCrv = pJwk.get("crv");
      // Maps the JWK curve names to the standard names that the EC AlgorithmParameters know.
      String vStd = "P-256".equals(vCrv) ? "secp256r1" : "P-384".equals(vCrv) ? "secp384r1" : "P-521".equals(vCrv) ? "secp521r1" : null;
      if (vStd == null) {
        throw new ScException("Unsupported JWK curve: " + vCrv);
      }
      AlgorithmParameters vParams = AlgorithmParameters.getInstance("EC");
      // Once given the curve name, the parameters yield the full curve spec that ECPublicKeySpec
      // needs along with the point.
      vParams.init(new ECGenParameterSpec(vStd));
      ECPoint vPoint = new ECPoint(new BigInteger(1, vDec.decode(pJwk.get("x"))), new BigInteger(1, vDec.decode(pJwk.get("y"))));
      return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(vPoint, vParams.getParameterSpec(ECParameterSpec.class)));
    }
    throw new ScException("Unsupported JWK type: " + vKty);
  }
}
