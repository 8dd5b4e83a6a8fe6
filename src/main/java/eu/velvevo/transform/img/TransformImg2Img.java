package eu.velvevo.transform.img;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.TfmParams;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Transform "img2img": a bitmap image resized by the parameter <code>sizeRules</code> (see
 * {@link ImgUtil}) and written in the format <code>outType</code> (png, jpeg, gif, bmp...; by
 * default the format of the source).
 *
 * With <code>outType=DIMS</code> it writes the properties of the resized image as text instead,
 * by the pattern of <code>outRules=Str(pattern'...')</code>, where <code>!w</code> and
 * <code>!h</code> followed by a unit (px, cm, mm, pt, pc) give the size, <code>!dpi</code> the
 * resolution, <code>!scs</code> and <code>!lcs</code> the screen and layout character sizes
 * (empty: images declare none), and <code>!rot(a,b)</code> a when the image is turned a quarter
 * (EXIF orientation 5 to 8 of a JPEG), else b. Sizes are those of the image as displayed, and a
 * written image is turned (or mirrored) as its orientation tells.
 */
public class TransformImg2Img implements ITransform {
  public static final String CODE = "img2img";
  public static final String OUTTYPE_DIMS = "DIMS";

  protected static final Pattern sDimsTokens = Pattern.compile("!(w|h)(px|cm|mm|pt|pc)?|!dpi|!scs|!lcs|!rot\\(([^,)]*),([^)]*)\\)");

  public String getCode() {
    return CODE;
  }

  public String getFileExtension(TfmParams pParams) {
    String vOut = pParams.getParam("outType");
    if (vOut == null) return null;
    if (OUTTYPE_DIMS.equals(vOut)) return ".txt";
    return "." + vOut.toLowerCase(Locale.ROOT);
  }

  public String getContentType(TfmParams pParams) {
    String vOut = pParams.getParam("outType");
    if (vOut == null) return null;
    if (OUTTYPE_DIMS.equals(vOut)) return "text/plain";
    String vFmt = vOut.toLowerCase(Locale.ROOT);
    return "image/" + ("jpg".equals(vFmt) ? "jpeg" : vFmt);
  }

  public void transform(ISrcNode pNode, TfmParams pParams, OutputStream pOut) throws Exception {
    ImgSrcFromSource vSrc = new ImgSrcFromSource(pNode);
    Dimension vSize = ImgUtil.getSizeFromRules(vSrc, pParams.getParam("sizeRules"), true);
    String vOut = pParams.getParam("outType");
    if (OUTTYPE_DIMS.equals(vOut)) {
      pOut.write(writeDims(vSrc, vSize, pParams.getParam("outRules")).getBytes(StandardCharsets.UTF_8));
      return;
    }
    String vFormat = vOut != null ? vOut.toLowerCase(Locale.ROOT) : vSrc.getFormatName();
    BufferedImage vImg = ImgUtil.orient(vSrc.getImage(), vSrc.getOrientation());
    boolean vAlpha = vImg.getColorModel().hasAlpha() && !("jpeg".equals(vFormat) || "jpg".equals(vFormat) || "bmp".equals(vFormat));
    if (vSize.width != vImg.getWidth() || vSize.height != vImg.getHeight() || vAlpha != vImg.getColorModel().hasAlpha()) {
      vImg = ImgUtil.resize(vImg, vSize.width, vSize.height, vAlpha);
    }
    if (!ImageIO.write(vImg, vFormat, pOut)) throw new ScException("No image writer for the format: " + vFormat);
  }

  protected String writeDims(ImgSrcFromSource pSrc, Dimension pSize, String pOutRules) throws Exception {
    String vPattern = pOutRules != null ? new ImgUtil.RuleParser(pOutRules).parseCall().arg("pattern") : null;
    if (vPattern == null) vPattern = "!wpx\n!hpx";
    Integer vDpi = pSrc.getDpi();
    double vInches = 1d / (vDpi != null ? vDpi : 96);
    Matcher vM = sDimsTokens.matcher(vPattern);
    StringBuilder vBuf = new StringBuilder();
    while (vM.find()) {
      String vTok = vM.group();
      String vVal;
      if (vM.group(1) != null) {
        int vPx = "w".equals(vM.group(1)) ? pSize.width : pSize.height;
        String vUnit = vM.group(2) != null ? vM.group(2) : "px";
        switch (vUnit) {
          case "cm": vVal = num(vPx * vInches * 2.54); break;
          case "mm": vVal = num(vPx * vInches * 25.4); break;
          case "pt": vVal = num(vPx * vInches * 72); break;
          case "pc": vVal = num(vPx * vInches * 6); break;
          default: vVal = Integer.toString(vPx);
        }
      } else if (vTok.equals("!dpi")) {
        vVal = vDpi != null ? vDpi.toString() : "";
      } else if (vTok.startsWith("!rot")) {
        vVal = pSrc.getOrientation() >= 5 ? vM.group(3) : vM.group(4);
      } else {
        vVal = "";
      }
      vM.appendReplacement(vBuf, Matcher.quoteReplacement(vVal));
    }
    vM.appendTail(vBuf);
    return vBuf.toString();
  }

  protected static String num(double pVal) {
    return String.format(Locale.ROOT, "%.2f", pVal);
  }
}
