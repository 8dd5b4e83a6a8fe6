package eu.velvevo.wsp.item;

/**
 * What defines an item in its workspace: its URI and its reference.
 */
public interface IItemDef {

  String getSrcUri();

  String getSrcRef();

  /** The source node of the item. */
  com.velvevo.src.ISrcNode getSrcNode();
}
