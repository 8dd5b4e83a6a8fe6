package eu.velvevo.wsp.item;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;


/**
 * A node of the content tree of a workspace.
 */
public interface IWspSrc extends ISrcNode, ISrcContent {

  /** The item of the node (files only). */
  ISrcAspectDef<IItem> ITEM_ASPECT_TYPE = new SrcAspectDef<>(IItem.class);

  /** The definition of the item of the node (files only). */
  ISrcAspectDef<IItemDef> ITEMDEF_ASPECT_TYPE = new SrcAspectDef<>(IItemDef.class);

  /** The type of the item of the node (files only). */
  ISrcAspectDef<eu.velvevo.wsp.objecttype.IItemType> ITEMTYPE_ASPECT_TYPE = new SrcAspectDef<>(eu.velvevo.wsp.objecttype.IItemType.class);

  /** The workspace of the node. */
  ISrcAspectDef<IHWorkspace> WORKSPACE_ASPECT_TYPE = new SrcAspectDef<>(IHWorkspace.class);

  IHWorkspace getWorkspace();

  /** What the node is in its workspace, from its URI (see WspSrcUtil). */
  default WspNodeType getWspNodeType() {
    return WspSrcUtil.getWspNodeType(getSrcUri());
  }

  /** A space (folder), an item, or a resource inside an item. */
  enum WspNodeType {
    space, item, resource
  }
}
