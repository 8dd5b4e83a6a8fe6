package com.velvevo.m.bdp.item;

/**
 * The links of an item to other items (or, ascending, of other items to it): a chain of
 * pointers. URIs and link names are interned, so they may be compared by identity.
 */
public class HItemDefVersNet {

  /** A part of an item from which links leave. */
  public static class HSubItem {
    protected final String fSid;

    public HSubItem(String pSid) {
      fSid = pSid.intern();
    }

    public String getSid() {
      return fSid;
    }
  }

  /** A link: its name, its destination item (and sub item) and the sub item it leaves from. */
  public static class HPointer {
    public HPointer fNextPointer;
    public String fUriDest;
    public String fSubItemIdDest;
    public HSubItem fSubItemFrom;
    public String fName;

    public HPointer(String pName, String pUriDest, String pSubItemIdDest, HSubItem pSubItemFrom) {
      fName = pName.intern();
      fUriDest = pUriDest.intern();
      fSubItemIdDest = pSubItemIdDest;
      fSubItemFrom = pSubItemFrom;
    }
  }

  protected final String fSrcUri;
  public HPointer fFirstPointer;
  protected HPointer fLastPointer;

  public HItemDefVersNet(String pSrcUri) {
    fSrcUri = pSrcUri;
  }

  /** The URI of the item whose links these are. */
  public String getSrcUri() {
    return fSrcUri;
  }

  public void addPointer(HPointer pPointer) {
    if (fLastPointer == null) fFirstPointer = pPointer;
    else fLastPointer.fNextPointer = pPointer;
    fLastPointer = pPointer;
  }
}
