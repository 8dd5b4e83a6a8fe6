package eu.velvevo.commons.syntax.cdm;

/**
 * Receives the events of a CDM text read by {@link CdmParser}. Names are the text before a value
 * ("" when there is none); a property value is a String or null (<code>~</code>).
 */
public interface ICdmHandler {

  void startObject(CharSequence pName) throws Exception;

  void endObject() throws Exception;

  void startArray(CharSequence pName) throws Exception;

  void endArray() throws Exception;

  void property(CharSequence pName, Object pValue) throws Exception;
}
