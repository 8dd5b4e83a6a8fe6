package eu.velvevo.commons.syntax.json;

/**
 * Parses JSON text into its standard Java form (see JsonStandardHandler).
 */
public class JsonParser {

  public Object parseValue(CharSequence pText) throws Exception {
    JsonReader vReader = new JsonReader();
    JsonStandardHandler vHandler = new JsonStandardHandler();
    vHandler.initHandler(vReader);
    vReader.parseValue(pText);
    return vHandler.getResult();
  }
}
