/*
 * Parses CDM text recursively, with fText and fPos as the cursor shared by readValue and readName.
 * parse reads one top value, which must cover the whole text. Inside an object or array, readName
 * runs before each inner value and readValue then sends that value's events to the handler. Up to
 * 8 parsers are kept in a synchronized pool; the cursor fields are not synchronized, so each
 * instance serves one parse at a time.
 */
package eu.velvevo.commons.syntax.cdm;

import eu.velvevo.xml.parser.StopParseException;

import java.util.ArrayList;

/**
 * Reads a CDM text (syntax in {@link CdmObjectBuilder}) and sends its events to an {@link ICdmHandler}.
 * A handler may throw {@link StopParseException} to end the reading early without error.
 */
public class CdmParser {

  protected static final ArrayList<CdmParser> sPool = new ArrayList<>();

  public static CdmParser getPooledParser() {
    synchronized (sPool) {
      return sPool.isEmpty() ? new CdmParser() : sPool.remove(sPool.size() - 1);
    }
  }

  public static void freePooledParser(CdmParser pParser) {
    if (pParser == null) return;
    synchronized (sPool) {
      // Past 8 pooled parsers, the extra one is not kept.
      if (sPool.size() < 8) sPool.add(pParser);
    }
  }

  protected CharSequence fText;
  protected int fPos;

  public void parse(CharSequence pText, ICdmHandler pHandler) throws Exception {
    fText = pText;
    fPos = 0;
    try {
      readValue("", pHandler);
      // Trailing text fails: for 'a'x the value ends at 3 while the length is 4.
      if (fPos != fText.length()) throw new IllegalArgumentException("Unexpected text after the CDM value at " + fPos);
    } catch (StopParseException e) {
      // The handler has what it needs.
    } finally {
      // Drops the text so that a pooled parser does not keep it.
      fText = null;
    }
  }

  protected void readValue(String pName, ICdmHandler pHandler) throws Exception {
    if (fPos >= fText.length()) throw new IllegalArgumentException("Unexpected end of CDM");
    char c = fText.charAt(fPos++);
    switch (c) {
      case '~':
        pHandler.property(pName, null);
        return;
      case '\'': {
        StringBuilder vSb = new StringBuilder();
        while (true) {
          if (fPos >= fText.length()) throw new IllegalArgumentException("Unterminated CDM string");
          char s = fText.charAt(fPos++);
          if (s == '\'') {
            // A doubled quote is one literal quote: 'it''s' gives it's.
            if (fPos < fText.length() && fText.charAt(fPos) == '\'') {
              vSb.append('\'');
              fPos++;
            } else {
              pHandler.property(pName, vSb.toString());
              return;
            }
          } else {
            vSb.append(s);
          }
        }
      }
      case '[':
      case '(': {
        char vEnd = c == '[' ? ']' : ')';
        if (c == '[') pHandler.startArray(pName); else pHandler.startObject(pName);
        while (fPos < fText.length() && fText.charAt(fPos) != vEnd) {
          readValue(readName(), pHandler);
        }
        if (fPos >= fText.length()) throw new IllegalArgumentException("Unexpected end of CDM");
        fPos++;
        if (c == '[') pHandler.endArray(); else pHandler.endObject();
        return;
      }
      default:
        throw new IllegalArgumentException("Unexpected character '" + c + "' in CDM at " + (fPos - 1));
    }
  }

  /**
   * A name is every character up to the next value start, so in (a'1'b~) the names are a and b; in
   * arrays the name is usually empty.
   */
  protected String readName() {
    int vStart = fPos;
    while (fPos < fText.length() && "'([~".indexOf(fText.charAt(fPos)) < 0) fPos++;
    return fText.subSequence(vStart, fPos).toString();
  }
}
