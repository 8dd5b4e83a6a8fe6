/*
 * A WspTypeFull variant for options: it is written under the wspOption tag, reports itself as an
 * option, and is linked to its type through setParent.
 */
package eu.velvevo.wsp.repos.wsptype;

import eu.velvevo.wsp.res.IResMgr;

/**
 * The full description of a workspace option, for a type.
 */
public class WspOptionFull extends WspTypeFull {
  protected WspTypeFull fParent;

  public WspOptionFull(IResMgr pResMgr) {
    super(pResMgr);
  }

  public void setParent(WspTypeFull pParent) {
    fParent = pParent;
  }

  @Override
  protected String getTagRoot() {
    return "wspOption";
  }

  @Override
  public WspTypeFull getWspTypeRoot() {
    // Climbs the parent chain to the top type. An option with no parent set is its own root.
    return fParent != null ? fParent.getWspTypeRoot() : this;
  }

  @Override
  public boolean isOption() {
    return true;
  }
}
