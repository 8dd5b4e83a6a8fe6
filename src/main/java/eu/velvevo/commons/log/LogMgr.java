package eu.velvevo.commons.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Publishes messages and exceptions to the application log.
 */
public class LogMgr {

  protected static final Logger sLogger = Logger.getLogger("eu.velvevo");

  /** A message of the log. */
  public static class LogMsg implements ILogMsg {
    protected final LogType fType;
    protected final String fMessage;

    public LogMsg(LogType pType, String pMessage) {
      fType = pType;
      fMessage = pMessage;
    }

    public LogType getLogType() { return fType; }

    public String getMessage() { return fMessage; }

    @Override
    public String toString() { return fType + ": " + fMessage; }
  }

  protected static Level level(ILogMsg.LogType pType) {
    switch (pType) {
      case Error: return Level.SEVERE;
      case Warning: return Level.WARNING;
      case Info: return Level.INFO;
      default: return Level.FINE;
    }
  }

  protected static String format(String pFmt, Object... pArgs) {
    if (pFmt == null) return null;
    return pArgs == null || pArgs.length == 0 ? pFmt : String.format(pFmt, pArgs);
  }

  public static ILogMsg publishException(Throwable pE) {
    return publishException(pE, null, ILogMsg.LogType.Error);
  }

  /** Publishes a message as an error. */
  public static ILogMsg publishException(String pMsg) {
    return publishException(pMsg, ILogMsg.LogType.Error);
  }

  public static ILogMsg publishException(Throwable pE, String pMsg) {
    return publishException(pE, pMsg, ILogMsg.LogType.Error);
  }

  public static ILogMsg publishException(Throwable pE, String pFmt, ILogMsg.LogType pType, Object... pArgs) {
    String vMsg = format(pFmt, pArgs);
    if (vMsg == null) vMsg = getMessage(pE);
    sLogger.log(level(pType), vMsg, pE);
    return new LogMsg(pType, vMsg + (pE != null ? " (" + getMessage(pE) + ")" : ""));
  }

  public static ILogMsg publishTrace(String pMsg) {
    return publishTrace(pMsg, ILogMsg.LogType.Info);
  }

  public static ILogMsg publishTrace(String pMsg, ILogMsg.LogType pType, Object... pArgs) {
    String vMsg = format(pMsg, pArgs);
    sLogger.log(level(pType), vMsg);
    return new LogMsg(pType, vMsg);
  }

  /** Publishes a text as a warning. */
  public static ILogMsg publishMessage(String pMsg) {
    return publishMessage(new LogMsg(ILogMsg.LogType.Warning, pMsg));
  }

  /** A trace formatted from pFmt and pArgs. */
  public static ILogMsg publishTrace(String pFmt, Object... pArgs) {
    return publishTrace(format(pFmt, pArgs), ILogMsg.LogType.Info);
  }

  public static ILogMsg publishMessage(ILogMsg pMsg) {
    if (pMsg != null) sLogger.log(level(pMsg.getLogType()), pMsg.getMessage());
    return pMsg;
  }

  /** The message of an exception, or of its first cause that has one, or its class name. */
  public static String getMessage(Throwable pE) {
    for (Throwable vE = pE; vE != null; vE = vE.getCause()) {
      if (vE.getMessage() != null) return vE.getMessage();
    }
    return pE == null ? "" : pE.getClass().getName();
  }

  public static RuntimeException wrapMessage(Throwable pE, String pMsg) {
    return new RuntimeException(pMsg, pE);
  }

  /** Wraps an exception with a message formatted from pFmt and pArgs. */
  public static RuntimeException wrapMessage(Throwable pE, String pFmt, Object... pArgs) {
    return new RuntimeException(format(pFmt, pArgs), pE);
  }

  public static RuntimeException newException(String pFmt, Object... pArgs) {
    return new RuntimeException(format(pFmt, pArgs));
  }

  /** Publishes a message about an exception that the caller handles itself; returns the exception. */
  public static <T extends Throwable> T addMessage(T pE, String pMsg) {
    sLogger.log(Level.WARNING, pMsg + " (" + getMessage(pE) + ")");
    return pE;
  }

  /** Same with a message formatted from pFmt and pArgs (pType is not used). */
  public static <T extends Throwable> T addMessage(T pE, String pFmt, ILogMsg.LogType pType, Object... pArgs) {
    return addMessage(pE, format(pFmt, pArgs));
  }

  /** Forgets an exception that was not published: nothing is logged. */
  public static void removeException(Throwable pE) {
  }

  /** Publishes a message as an exception-less log entry. */
  public static ILogMsg publishException(String pMsg, ILogMsg.LogType pType) {
    return publishTrace(pMsg, pType);
  }
}
