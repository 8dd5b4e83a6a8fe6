package eu.velvevo.wsp.item;

/**
 * An attribute of an item, kept beside its content.
 */
public interface IItemAttr {

  /** The type of the attribute's value: "Ref" for a reference, "String"... */
  String getAttrType();
}
