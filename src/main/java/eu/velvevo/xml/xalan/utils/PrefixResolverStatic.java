/*
 * Resolves prefixes from a fixed map and ignores the context node. The constructor binds xml, and
 * each parseNsDecl call adds entries or overwrites them, the xml entry included.
 */
package eu.velvevo.xml.xalan.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.xml.utils.PrefixResolver;
import org.w3c.dom.Node;

/**
 * A Xalan prefix resolver over fixed bindings, given as space-separated <code>prefix=uri</code>
 * pairs (a leading "xmlns:" is allowed): <code>sc=http://… sp=http://…</code>. The prefix "xml"
 * is always bound.
 */
public class PrefixResolverStatic implements PrefixResolver {
  protected final Map<String, String> fNs = new HashMap<>();

  public PrefixResolverStatic() {
    fNs.put("xml", "http://www.w3.org/XML/1998/namespace");
  }

  public void parseNsDecl(String pDecl) {
    for (String vPair : pDecl.trim().split("\\s+")) {
      int vEq = vPair.indexOf('=');
      // A token with no '=' (index -1) or with an empty prefix (index 0) is skipped.
      if (vEq <= 0) continue;
      String vPrefix = vPair.substring(0, vEq);
      if (vPrefix.startsWith("xmlns:")) vPrefix = vPrefix.substring(6);
      String vUri = vPair.substring(vEq + 1);
      // A value that starts with a quote loses its first and last characters, so xmlns:sc='urn:x'
      // binds sc to urn:x.
      if (vUri.length() >= 2 && (vUri.charAt(0) == '"' || vUri.charAt(0) == '\'')) vUri = vUri.substring(1, vUri.length() - 1);
      fNs.put(vPrefix, vUri);
    }
  }

  @Override
  public String getNamespaceForPrefix(String pPrefix) {
    return fNs.get(pPrefix);
  }

  @Override
  public String getNamespaceForPrefix(String pPrefix, Node pContext) {
    return fNs.get(pPrefix);
  }

  @Override
  public String getBaseIdentifier() {
    return null;
  }

  @Override
  public boolean handlesNullPrefixes() {
    return false;
  }
}
