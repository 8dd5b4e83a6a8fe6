package eu.velvevo.wsp.service.wspsrc;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * The workspace source service: reads and writes the nodes of the workspaces of a repository.
 */
public class SvcWspSrc extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    return new SvcWspSrcDialog(this);
  }
}
