package com.velvevo.src.helpers.walkers;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.collections.IPredicate;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Walks a node and its descendants, parents before their children. nextSiblingOrUncle skips the
 * descendants of the node last returned.
 */
public class SrcIteratorNode<T extends ISrcNode> {
  protected final Deque<ISrcNode> fToVisit = new ArrayDeque<>();
  protected ISrcNode fCurrent;
  protected IPredicate<ISrcNode> fFilter;

  public SrcIteratorNode(T pRoot) {
    fToVisit.push(pRoot);
  }

  /** Walks the descendants of pRoot (not pRoot itself) that pFilter accepts. */
  public SrcIteratorNode(T pRoot, IPredicate<ISrcNode> pFilter) {
    fCurrent = pRoot;
    fFilter = pFilter;
  }

  /** The next node, the descendants of the current one first; null at the end. */
  @SuppressWarnings("unchecked")
  public T nextNode() {
    if (fCurrent != null && fCurrent.getContentStatus() == ISrcNode.STATUS_FOLDER) {
      List<ISrcNode> vChildren = fCurrent.listChildrenNodes(null);
      for (int i = vChildren.size() - 1; i >= 0; i--) fToVisit.push(vChildren.get(i));
    }
    fCurrent = fToVisit.poll();
    // Nodes the filter refuses are skipped, but their descendants are walked.
    while (fFilter != null && fCurrent != null && !fFilter.match(fCurrent)) {
      if (fCurrent.getContentStatus() == ISrcNode.STATUS_FOLDER) {
        List<ISrcNode> vChildren = fCurrent.listChildrenNodes(null);
        for (int i = vChildren.size() - 1; i >= 0; i--) fToVisit.push(vChildren.get(i));
      }
      fCurrent = fToVisit.poll();
    }
    return (T) fCurrent;
  }

  /** The next node that is not a descendant of the current one; null at the end. */
  @SuppressWarnings("unchecked")
  public T nextSiblingOrUncle() {
    return (T) (fCurrent = fToVisit.poll());
  }
}
