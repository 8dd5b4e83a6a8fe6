package eu.velvevo.transform.img;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.lang.ScException;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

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

  public ImgSrcFromSource(ISrcNode pNode) {
    fNode = pNode;
  }

  public ISrcNode getSrcNode() {
    return fNode;
  }

  /**
   * The width in pixels. pOriented asks for the size as displayed; the orientation tags of the
   * image are not read, so it is the stored size.
   */
  public int getWidth(boolean pOriented) throws Exception {
    readHeader();
    return fWidth;
  }

  public int getHeight(boolean pOriented) throws Exception {
    readHeader();
    return fHeight;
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
        fDpi = readDpi(vReader.getImageMetadata(0));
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
}
