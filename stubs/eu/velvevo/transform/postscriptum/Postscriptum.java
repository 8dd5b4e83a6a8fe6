package eu.velvevo.transform.postscriptum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Postscriptum HTML-to-PDF renderer: it writes a valid PDF file (PDF 1.4, A4
 * pages, Helvetica) holding the title and the text of the HTML it is given, in reading order, one
 * line per block element, wrapped to the page width. Styles, images and the JSON options are not
 * rendered.
 */
public class Postscriptum {

  public static class Arguments {
    public final File source;
    public final File dest;

    /** pSource: the HTML file; pDest: the PDF file to write. */
    public Arguments(File pSource, File pDest) {
      source = pSource;
      dest = pDest;
    }
  }

  protected static final int LINE_CHARS = 90;
  protected static final int PAGE_LINES = 54;

  public static void exec(Arguments pArgs) throws Exception {
    String vHtml = Files.readString(pArgs.source.toPath(), StandardCharsets.UTF_8);
    List<String> vLines = new ArrayList<>();
    Matcher vTitle = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(vHtml);
    if (vTitle.find()) {
      vLines.add(unescape(vTitle.group(1).trim()));
      vLines.add("");
    }
    String vBody = vHtml.replaceAll("(?is)<head[^>]*>.*?</head>|<script[^>]*>.*?</script>|<style[^>]*>.*?</style>|<!--.*?-->", "");
    vBody = vBody.replaceAll("(?i)</?(p|div|h[1-6]|li|br|tr|section|article|header|footer|ul|ol|table|blockquote|pre)\\b[^>]*>", "\n");
    vBody = unescape(vBody.replaceAll("<[^>]*>", ""));
    for (String vPara : vBody.split("\n")) {
      String vText = vPara.replaceAll("\\s+", " ").trim();
      while (vText.length() > LINE_CHARS) {
        int vCut = vText.lastIndexOf(' ', LINE_CHARS);
        if (vCut <= 0) vCut = LINE_CHARS;
        vLines.add(vText.substring(0, vCut));
        vText = vText.substring(vCut).trim();
      }
      if (!vText.isEmpty()) vLines.add(vText);
    }
    pArgs.dest.getAbsoluteFile().getParentFile().mkdirs();
    try (OutputStream vOut = Files.newOutputStream(pArgs.dest.toPath())) {
      vOut.write(writePdf(vLines));
    }
  }

  protected static String unescape(String pText) {
    // Only numeric references and six named entities are decoded, so other named references such
    // as &eacute; stay in the text literally. A code point above U+10FFFF makes Character.toChars
    // throw, which fails the whole exec call. An HTML parser decodes every named character
    // reference and replaces out-of-range numeric ones with U+FFFD.
    Matcher vM = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);").matcher(pText);
    StringBuilder vBuf = new StringBuilder();
    while (vM.find()) {
      String vE = vM.group(1);
      String vRep;
      switch (vE) {
        case "amp": vRep = "&"; break;
        case "lt": vRep = "<"; break;
        case "gt": vRep = ">"; break;
        case "quot": vRep = "\""; break;
        case "apos": vRep = "'"; break;
        case "nbsp": vRep = " "; break;
        default: vRep = new String(Character.toChars(vE.startsWith("#x") ? Integer.parseInt(vE.substring(2), 16) : Integer.parseInt(vE.substring(1))));
      }
      vM.appendReplacement(vBuf, Matcher.quoteReplacement(vRep));
    }
    vM.appendTail(vBuf);
    return vBuf.toString();
  }

  /** A PDF string literal in Latin-1 (other characters become '?'). */
  protected static String pdfString(String pText) {
    StringBuilder vBuf = new StringBuilder("(");
    for (char vC : pText.toCharArray()) {
      if (vC == '(' || vC == ')' || vC == '\\') vBuf.append('\\').append(vC);
      else if (vC < 32 || vC > 255) vBuf.append('?');
      else vBuf.append(vC);
    }
    return vBuf.append(')').toString();
  }

  protected static byte[] writePdf(List<String> pLines) throws Exception {
    int vPages = Math.max(1, (pLines.size() + PAGE_LINES - 1) / PAGE_LINES);
    // Objects: 1 catalog, 2 pages, 3 font, then for each page its page object and its content.
    List<String> vObjs = new ArrayList<>();
    StringBuilder vKids = new StringBuilder();
    for (int p = 0; p < vPages; p++) vKids.append(4 + 2 * p).append(" 0 R ");
    vObjs.add("<< /Type /Catalog /Pages 2 0 R >>");
    vObjs.add("<< /Type /Pages /Kids [" + vKids.toString().trim() + "] /Count " + vPages + " >>");
    vObjs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
    for (int p = 0; p < vPages; p++) {
      StringBuilder vStream = new StringBuilder("BT /F1 11 Tf 14 TL 56 790 Td\n");
      for (int i = p * PAGE_LINES; i < Math.min(pLines.size(), (p + 1) * PAGE_LINES); i++) {
        vStream.append(pdfString(pLines.get(i))).append(" Tj T*\n");
      }
      vStream.append("ET");
      byte[] vBytes = vStream.toString().getBytes(StandardCharsets.ISO_8859_1);
      vObjs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * p) + " 0 R >>");
      vObjs.add("<< /Length " + vBytes.length + " >>\nstream\n" + vStream + "\nendstream");
    }
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    vOut.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(StandardCharsets.ISO_8859_1));
    long[] vOffsets = new long[vObjs.size()];
    for (int i = 0; i < vObjs.size(); i++) {
      vOffsets[i] = vOut.size();
      vOut.write(((i + 1) + " 0 obj\n" + vObjs.get(i) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
    }
    long vXref = vOut.size();
    StringBuilder vTrailer = new StringBuilder("xref\n0 " + (vObjs.size() + 1) + "\n0000000000 65535 f \n");
    for (long vOff : vOffsets) vTrailer.append(String.format("%010d 00000 n \n", vOff));
    vTrailer.append("trailer\n<< /Size ").append(vObjs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(vXref).append("\n%%EOF\n");
    vOut.write(vTrailer.toString().getBytes(StandardCharsets.ISO_8859_1));
    return vOut.toByteArray();
  }
}
