/*
 * Holds one item problem: the constructor sets four final fields and each getter returns one of
 * them unchanged.
 */
package eu.velvevo.wsp.item.impl;

import eu.velvevo.wsp.item.IItemProblem;

/**
 * A problem of an item.
 */
public class ItemProblem implements IItemProblem {
  protected final EItemProblemType fType;
  protected final String fCode;
  protected final String fMessage;
  /**
   * May be null, which IItemProblem allows for a problem with nothing more to say.
   */
  protected final String fDetails;

  public ItemProblem(EItemProblemType pType, String pCode, String pMessage, String pDetails) {
    fType = pType;
    fCode = pCode;
    fMessage = pMessage;
    fDetails = pDetails;
  }

  @Override
  public EItemProblemType getProblemType() {
    return fType;
  }

  @Override
  public String getProblemCode() {
    return fCode;
  }

  @Override
  public String getProblemMessage() {
    return fMessage;
  }

  @Override
  public String getProblemDetails() {
    return fDetails;
  }
}
