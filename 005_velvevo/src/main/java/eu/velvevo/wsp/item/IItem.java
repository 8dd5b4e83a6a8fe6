package eu.velvevo.wsp.item;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.wsp.objecttype.IItemType;

import java.util.Iterator;

/**
 * An item: a file of a workspace seen as a document with links to other items.
 */
public interface IItem {

  IHWorkspace getWorkspace();

  IWspSrc getSrcNode();

  String getSrcUri();

  /** The problems of the content itself. */
  Iterator<IItemProblem> getContentProblems();

  /** The problems of the content and of its links. */
  Iterator<IItemProblem> getAllProblems();

  IItemType getItemType();

  /** The number of attributes kept beside the content. */
  int countAttrs();

  Iterator<IItemAttr> getAttrs();
}
