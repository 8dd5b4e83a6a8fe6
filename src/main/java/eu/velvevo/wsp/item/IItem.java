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

  /** The reference of the item: its srcId when it has one, else its URI. */
  String getSrcRef();

  /** The title: the one forced by a service, else the text of the root's title element. */
  String getTitle();

  /** The id of the root element, null when none. */
  String getXmlIdRoot();

  /** The part of the item with this id, null when none. */
  ISubItem getSubItemById(String pId);

  /** A part of an item: an element with an id. */
  interface ISubItem {
    String getId();

    /** The title: the one forced by a service, else the text of the element's title child. */
    String getTitle();
  }
}
