package eu.velvevo.commons.log;

/**
 * An error message (not published by itself).
 */
public class LogMsg extends LogMgr.LogMsg {

  public LogMsg(String pMessage) {
    super(LogType.Error, pMessage);
  }

  public LogMsg(String pMessage, LogType pType) {
    super(pType, pMessage);
  }
}
