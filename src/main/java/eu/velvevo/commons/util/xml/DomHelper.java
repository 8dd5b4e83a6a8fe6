package eu.velvevo.commons.util.xml;

import org.w3c.dom.Node;

/**
 * Small helpers on DOM nodes.
 */
public class DomHelper {

  /** A text node made of white space only (or a CDATA section of it). */
  public static boolean isWhiteSpaceNode(Node pNode) {
    short vType = pNode.getNodeType();
    if (vType != Node.TEXT_NODE && vType != Node.CDATA_SECTION_NODE) return false;
    String vText = pNode.getNodeValue();
    for (int i = 0; i < vText.length(); i++) {
      if (!Character.isWhitespace(vText.charAt(i))) return false;
    }
    return true;
  }

  /** The index of the node among all the children of its parent (0 for the first), -1 without parent. */
  public static int getOffsetInParent(Node pNode) {
    if (pNode.getParentNode() == null) return -1;
    int vOffset = 0;
    for (Node vPrev = pNode.getPreviousSibling(); vPrev != null; vPrev = vPrev.getPreviousSibling()) vOffset++;
    return vOffset;
  }
}
