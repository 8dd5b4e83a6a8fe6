package eu.velvevo.core.service.batch;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.universe.IUniverse;

import java.util.HashMap;
import java.util.Map;

/**
 * The context a batch runs in: its universe, the dialog that runs it and the variables its tasks
 * read (<code>${name}</code> in their attributes).
 */
public class BatchContext {
  protected IUniverse fUniverse;
  protected IDialog fDialog;
  protected final Map<String, Object> fVariables = new HashMap<>();

  public BatchContext initContext(IDialog pDialog) {
    fDialog = pDialog;
    fUniverse = pDialog.getUniverse();
    return this;
  }

  public IUniverse getUniverse() {
    return fUniverse;
  }

  public IDialog getDialog() {
    return fDialog;
  }

  /** Sets a variable; when pOnlyIfAbsent, a value already set is kept. */
  public void setVariable(String pName, Object pValue, boolean pOnlyIfAbsent) {
    if (pOnlyIfAbsent) fVariables.putIfAbsent(pName, pValue);
    else fVariables.put(pName, pValue);
  }

  public Object getVariable(String pName) {
    return fVariables.get(pName);
  }
}
