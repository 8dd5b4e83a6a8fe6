package eu.velvevo.commons.log;

/**
 * A message of the log, with its level.
 */
public interface ILogMsg {

  enum LogType { Error, Warning, Info, Debug }

  LogType getLogType();

  String getMessage();
}
