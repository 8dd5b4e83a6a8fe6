package eu.velvevo.commons.log;

import eu.velvevo.commons.syntax.json.IJsonSerial;

/**
 * A message of the log, with its level.
 */
public interface ILogMsg {

  enum LogType { Error, Warning, Info, Debug }

  LogType getLogType();

  String getMessage();

  /** Writes the message as a JSON object: {"type": log type, "msg": text}. */
  default void writeJson(IJsonSerial pJson) {
    pJson.startObj();
    pJson.k("type").str(getLogType().name());
    pJson.k("msg").str(getMessage());
    pJson.endObj();
  }
}
