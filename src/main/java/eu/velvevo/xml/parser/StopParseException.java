package eu.velvevo.xml.parser;

/**
 * Thrown by a handler to end a parse early once it has what it needs; parsers catch it silently.
 */
public class StopParseException extends RuntimeException {

  public static final StopParseException SINGLETON = new StopParseException();

  public StopParseException() {
    super("Parse stopped", null, false, false);
  }
}
