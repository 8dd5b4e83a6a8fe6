package eu.velvevo.transform.img;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.lang.ScException;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A bitmap image read from a source node with the JDK's imaging (PNG, JPEG, GIF, BMP, TIFF...).
 * The size, format and resolution are read once from the header; the pixels on demand.
 */
public class ImgSrcFromSource {
  protected final ISrcNode fNode;
  protected int fWidth = -1;
  protected int fHeight;
  protected String fFormatName;
  protected Integer fDpi;
  protected int fOrientation = 1;

  public ImgSrcFromSource(ISrcNode pNode) {
    fNode = pNode;
  }

  public ISrcNode getSrcNode() {
    return fNode;
  }

  /**
   * The width in pixels. pOriented asks for the size as displayed: with an orientation of 5 to 8
   * (a quarter turn) width and height are swapped.
   */
  public int getWidth(boolean pOriented) throws Exception {
    readHeader();
    return pOriented && fOrientation >= 5 ? fHeight : fWidth;
  }

  public int getHeight(boolean pOriented) throws Exception {
    readHeader();
    return pOriented && fOrientation >= 5 ? fWidth : fHeight;
  }

  /** The EXIF orientation of a JPEG image (1 to 8, see {@link ImgUtil#orient}), 1 for other images. */
  public int getOrientation() throws Exception {
    readHeader();
    return fOrientation;
  }

  /** The name of the image format ("png", "jpeg"...). */
  public String getFormatName() throws Exception {
    readHeader();
    return fFormatName;
  }

  /** The resolution in dots per inch, null when the image does not give it. */
  public Integer getDpi() throws Exception {
    readHeader();
    return fDpi;
  }

  /** Decodes the pixels. */
  public BufferedImage getImage() throws Exception {
    try (InputStream vIn = fNode.newInputStream(true)) {
      BufferedImage vImg = ImageIO.read(vIn);
      if (vImg == null) throw new ScException("Not a readable image: " + fNode.getSrcUri());
      return vImg;
    }
  }

  protected void readHeader() throws Exception {
    if (fWidth >= 0) return;
    try (InputStream vIn = fNode.newInputStream(true); ImageInputStream vImgIn = ImageIO.createImageInputStream(vIn)) {
      Iterator<ImageReader> vReaders = ImageIO.getImageReaders(vImgIn);
      if (!vReaders.hasNext()) throw new ScException("Not a readable image: " + fNode.getSrcUri());
      ImageReader vReader = vReaders.next();
      try {
        vReader.setInput(vImgIn, true, false);
        fHeight = vReader.getHeight(0);
        fFormatName = vReader.getFormatName().toLowerCase();
        IIOMetadata vMeta = vReader.getImageMetadata(0);
        fDpi = readDpi(vMeta);
        if ("jpeg".equals(fFormatName)) fOrientation = readOrientation(vMeta);
        fWidth = vReader.getWidth(0);
      } finally {
        vReader.dispose();
      }
    }
  }

  /** HorizontalPixelSize of the standard metadata is in millimetres per pixel. */
  protected static Integer readDpi(IIOMetadata pMeta) {
    if (pMeta == null || !pMeta.isStandardMetadataFormatSupported()) return null;
    Node vRoot = pMeta.getAsTree("javax_imageio_1.0");
    for (Node vDim = vRoot.getFirstChild(); vDim != null; vDim = vDim.getNextSibling()) {
      if (!"Dimension".equals(vDim.getNodeName())) continue;
      for (Node vN = vDim.getFirstChild(); vN != null; vN = vN.getNextSibling()) {
        if ("HorizontalPixelSize".equals(vN.getNodeName())) {
          float vMmPerPx = Float.parseFloat(vN.getAttributes().getNamedItem("value").getNodeValue());
          return vMmPerPx > 0 ? Math.round(25.4f / vMmPerPx) : null;
        }
      }
    }
    return null;
  }

  /** The orientation tag (0x0112) in the first directory of the JPEG's APP1 Exif segment; 1 when there is none. */
  protected static int readOrientation(IIOMetadata pMeta) {
    NodeList vSegs = ((IIOMetadataNode) pMeta.getAsTree(pMeta.getNativeMetadataFormatName())).getElementsByTagName("unknown");
    for (int s = 0; s < vSegs.getLength(); s++) {
      IIOMetadataNode vSeg = (IIOMetadataNode) vSegs.item(s);
      byte[] vData = (byte[]) vSeg.getUserObject();
      if (!"225".equals(vSeg.getAttribute("MarkerTag")) || vData.length < 14 || !"Exif\0\0".equals(new String(vData, 0, 6, StandardCharsets.ISO_8859_1))) continue;
      ByteBuffer vTiff = ByteBuffer.wrap(vData, 6, vData.length - 6).slice();
      vTiff.order(vTiff.get(0) == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
      try {
        int vIfd = vTiff.getInt(4);
        for (int i = 0, vCount = vTiff.getShort(vIfd) & 0xffff; i < vCount; i++) {
          if ((vTiff.getShort(vIfd + 2 + 12 * i) & 0xffff) != 0x0112) continue;
          int vVal = vTiff.getShort(vIfd + 2 + 12 * i + 8) & 0xffff;
          return vVal >= 1 && vVal <= 8 ? vVal : 1;
        }
      } catch (IndexOutOfBoundsException e) {
        // A truncated directory: no orientation.
      }
    }
    return 1;
  }
}
