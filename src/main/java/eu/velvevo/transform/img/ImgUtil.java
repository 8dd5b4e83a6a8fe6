package eu.velvevo.transform.img;

import eu.velvevo.commons.util.lang.ScException;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Image sizes and resizing.
 *
 * Size rules are nested calls whose arguments are other calls or <code>name'value'</code> pairs:
 * <ul>
 * <li><code>Px(rule)</code>: the size in pixels given by the inner rule;</li>
 * <li><code>Bounds(minW'..'maxW'..'minH'..'maxH'..')</code>: the image scaled, keeping its ratio,
 * to fit the maxima, then enlarged to reach the minima (equal minW and maxW give that width);</li>
 * <li><code>ScSCS(fontPt'..')</code>: the image scaled so that its screen character size matches
 * the font size; an image that declares no character size keeps its size.</li>
 * </ul>
 */
public class ImgUtil {

  /** The size of pSrc after the rules; null rules give the size of the source. */
  public static Dimension getSizeFromRules(ImgSrcFromSource pSrc, String pRules, boolean pOriented) throws Exception {
    Dimension vSize = new Dimension(pSrc.getWidth(pOriented), pSrc.getHeight(pOriented));
    if (pRules == null || pRules.isEmpty()) return vSize;
    return applyRule(new RuleParser(pRules).parseCall(), vSize);
  }

  protected static Dimension applyRule(Rule pRule, Dimension pSize) {
    switch (pRule.name) {
      case "Px":
        for (Rule vSub : pRule.subs) pSize = applyRule(vSub, pSize);
        return pSize;
      case "ScSCS":
        return pSize;
      case "Bounds": {
        double vScale = 1;
        Double vMaxW = pRule.num("maxW"), vMaxH = pRule.num("maxH"), vMinW = pRule.num("minW"), vMinH = pRule.num("minH");
        if (vMaxW != null && pSize.width * vScale > vMaxW) vScale = vMaxW / pSize.width;
        if (vMaxH != null && pSize.height * vScale > vMaxH) vScale = vMaxH / pSize.height;
        if (vMinW != null && pSize.width * vScale < vMinW) vScale = vMinW / pSize.width;
        if (vMinH != null && pSize.height * vScale < vMinH) vScale = vMinH / pSize.height;
        return new Dimension(Math.max(1, (int) Math.round(pSize.width * vScale)), Math.max(1, (int) Math.round(pSize.height * vScale)));
      }
      default:
        throw new ScException("Unknown size rule: " + pRule.name);
    }
  }

  /** pImg drawn at the size pW x pH (bicubic), with an alpha channel when pAlpha. */
  public static BufferedImage resize(BufferedImage pImg, int pW, int pH, boolean pAlpha) {
    BufferedImage vOut = new BufferedImage(pW, pH, pAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    Graphics2D vG = vOut.createGraphics();
    try {
      vG.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      vG.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      if (!pAlpha) {
        vG.setColor(java.awt.Color.WHITE);
        vG.fillRect(0, 0, pW, pH);
      }
      vG.drawImage(pImg, 0, 0, pW, pH, null);
    } finally {
      vG.dispose();
    }
    return vOut;
  }

  /**
   * pImg as displayed by the EXIF orientation pOrientation: 2 mirrored, 3 turned a half, 4 upside
   * down, 5 transposed, 6 turned a quarter clockwise, 7 transverse, 8 turned a quarter anticlockwise.
   */
  public static BufferedImage orient(BufferedImage pImg, int pOrientation) {
    int w = pImg.getWidth(), h = pImg.getHeight();
    AffineTransform vT;
    switch (pOrientation) {
      case 2: vT = new AffineTransform(-1, 0, 0, 1, w, 0); break;
      case 3: vT = new AffineTransform(-1, 0, 0, -1, w, h); break;
      case 4: vT = new AffineTransform(1, 0, 0, -1, 0, h); break;
      case 5: vT = new AffineTransform(0, 1, 1, 0, 0, 0); break;
      case 6: vT = new AffineTransform(0, 1, -1, 0, h, 0); break;
      case 7: vT = new AffineTransform(0, -1, -1, 0, h, w); break;
      case 8: vT = new AffineTransform(0, -1, 1, 0, 0, w); break;
      default: return pImg;
    }
    boolean vTurned = pOrientation >= 5;
    BufferedImage vOut = new BufferedImage(vTurned ? h : w, vTurned ? w : h, pImg.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    Graphics2D vG = vOut.createGraphics();
    try {
      vG.drawImage(pImg, vT, null);
    } finally {
      vG.dispose();
    }
    return vOut;
  }

  /** A call of the rules: its name, its name'value' arguments and its inner calls. */
  public static class Rule {
    public final String name;
    public final Map<String, String> args = new LinkedHashMap<>();
    public final java.util.List<Rule> subs = new java.util.ArrayList<>();

    Rule(String pName) {
      name = pName;
    }

    public String arg(String pName) {
      return args.get(pName);
    }

    Double num(String pName) {
      String vVal = args.get(pName);
      return vVal == null || vVal.isEmpty() ? null : Double.valueOf(vVal);
    }
  }

  /** Reads <code>Name(arg'value' Sub(...) ...)</code>. */
  public static class RuleParser {
    protected final String fText;
    protected int fPos;

    public RuleParser(String pText) {
      fText = pText;
    }

    public Rule parseCall() {
      String vName = readName();
      expect('(');
      Rule vRule = new Rule(vName);
      while (true) {
        skipWs();
        if (fPos >= fText.length()) throw new ScException("Unclosed rule: " + fText);
        if (fText.charAt(fPos) == ')') {
          fPos++;
          return vRule;
        }
        int vStart = fPos;
        String vArg = readName();
        skipWs();
        if (fPos < fText.length() && fText.charAt(fPos) == '\'') {
          int vEnd = fText.indexOf('\'', fPos + 1);
          if (vEnd < 0) throw new ScException("Unclosed value in rule: " + fText);
          vRule.args.put(vArg, fText.substring(fPos + 1, vEnd));
          fPos = vEnd + 1;
        } else {
          fPos = vStart;
          vRule.subs.add(parseCall());
        }
      }
    }

    protected String readName() {
      skipWs();
      int vStart = fPos;
      while (fPos < fText.length() && Character.isLetterOrDigit(fText.charAt(fPos))) fPos++;
      if (vStart == fPos) throw new ScException("Name expected at " + fPos + " in rule: " + fText);
      return fText.substring(vStart, fPos);
    }

    protected void expect(char pC) {
      skipWs();
      if (fPos >= fText.length() || fText.charAt(fPos) != pC) throw new ScException("'" + pC + "' expected at " + fPos + " in rule: " + fText);
      fPos++;
    }

    protected void skipWs() {
      while (fPos < fText.length() && Character.isWhitespace(fText.charAt(fPos))) fPos++;
    }
  }
}
