package eu.velvevo.wsp.service.importer;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * The import service: imports archives (.scar, zip) into workspaces (see SvcImportDialog).
 */
public class SvcImport extends SvcWspBase {
  public static final String SVC_CODE = "import";

  @Override
  public ISvcDialog newDialog() {
    return new SvcImportDialog(this);
  }
}
