package eu.velvevo.commons.syntax.cdm;

import java.util.ArrayList;

/**
 * An {@link ICdmHandler} whose methods do nothing, with String names and values; the end events
 * also get the name of the object or array they close.
 */
public class CdmSaxAdapter implements ICdmHandler {

  protected ArrayList<String> fNames = new ArrayList<>();

  public void startObject(String pName) throws Exception {}

  public void endObject(String pName) throws Exception {}

  public void startArray(String pName) throws Exception {}

  public void endArray(String pName) throws Exception {}

  public void property(String pName, String pValue) throws Exception {}

  @Override
  public final void startObject(CharSequence pName) throws Exception {
    fNames.add(pName.toString());
    startObject(pName.toString());
  }

  @Override
  public final void endObject() throws Exception {
    endObject(fNames.remove(fNames.size() - 1));
  }

  @Override
  public final void startArray(CharSequence pName) throws Exception {
    fNames.add(pName.toString());
    startArray(pName.toString());
  }

  @Override
  public final void endArray() throws Exception {
    endArray(fNames.remove(fNames.size() - 1));
  }

  @Override
  public final void property(CharSequence pName, Object pValue) throws Exception {
    property(pName.toString(), pValue == null ? null : pValue.toString());
  }
}
