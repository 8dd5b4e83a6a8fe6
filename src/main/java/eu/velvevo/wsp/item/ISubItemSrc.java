package eu.velvevo.wsp.item;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * A node standing for a part of an item (an element with an id), reached as "uri#id".
 */
public interface ISubItemSrc {

  ISrcAspectDef<ISubItemSrc> TYPE = new SrcAspectDef<>(ISubItemSrc.class);

  String getSid();

  ISrcNode getItemSrc();
}
