package eu.velvevo.commons.util.net;

import eu.velvevo.commons.util.collections.IPredicate;

import java.net.URI;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Builds URI filters from the attributes of a configuration element: <code>scheme</code>,
 * <code>host</code>, <code>port</code>, <code>pathStartsWith</code> and <code>uriPattern</code> (a
 * regular expression on the whole URI). Each given attribute must match; values may hold
 * <code>${prop}</code> references to the init properties. No attribute matches every URI.
 */
public class UriPredicates {

  public static IPredicate<URI> parseUriFilter(Attributes pAtts, Map<String, ?> pProps) {
    String vScheme = value(pAtts, "scheme", pProps);
    String vHost = value(pAtts, "host", pProps);
    String vPort = value(pAtts, "port", pProps);
    String vPath = value(pAtts, "pathStartsWith", pProps);
    String vPattern = value(pAtts, "uriPattern", pProps);
    Pattern vRegexp = vPattern != null ? Pattern.compile(vPattern) : null;
    return pUri -> (vScheme == null || vScheme.equalsIgnoreCase(pUri.getScheme()))
        && (vHost == null || vHost.equalsIgnoreCase(pUri.getHost()))
        && (vPort == null || Integer.parseInt(vPort) == pUri.getPort())
        && (vPath == null || (pUri.getPath() != null && pUri.getPath().startsWith(vPath)))
        && (vRegexp == null || vRegexp.matcher(pUri.toString()).matches());
  }

  protected static String value(Attributes pAtts, String pName, Map<String, ?> pProps) {
    String vValue = pAtts.getValue(pName);
    if (vValue == null || pProps == null) return vValue;
    for (Map.Entry<String, ?> vEntry : pProps.entrySet()) {
      vValue = vValue.replace("${" + vEntry.getKey() + "}", String.valueOf(vEntry.getValue()));
    }
    return vValue;
  }
}
