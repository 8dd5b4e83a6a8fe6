package com.velvevo.src.helpers.walkers;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.collections.IPredicate;

import java.util.regex.Pattern;

/**
 * Accepts the nodes whose uri matches a regular expression (found anywhere in the uri); a null
 * expression accepts every node. Files and folders are accepted as asked.
 */
public class SrcFilterNodeRegExpUri implements IPredicate<ISrcNode> {
  protected final Pattern fRegExp;
  protected final boolean fAcceptFiles;
  protected final boolean fAcceptFolders;

  public SrcFilterNodeRegExpUri(Pattern pRegExp, boolean pAcceptFiles, boolean pAcceptFolders) {
    fRegExp = pRegExp;
    fAcceptFiles = pAcceptFiles;
    fAcceptFolders = pAcceptFolders;
  }

  @Override
  public boolean match(ISrcNode pNode) {
    int vStatus = pNode.getContentStatus();
    if (vStatus == ISrcNode.STATUS_FILE ? !fAcceptFiles : vStatus == ISrcNode.STATUS_FOLDER ? !fAcceptFolders : true) return false;
    return fRegExp == null || fRegExp.matcher(pNode.getSrcUri()).find();
  }
}
