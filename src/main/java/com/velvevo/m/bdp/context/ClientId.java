package com.velvevo.m.bdp.context;

/**
 * The id of the client (application instance) a thread works for, as its requests declare it.
 */
public class ClientId {
  protected static final ThreadLocal<String> sThreadClient = new ThreadLocal<>();

  public static String getThreadClient() {
    return sThreadClient.get();
  }

  public static void setThreadClient(String pClientId) {
    if (pClientId == null) sThreadClient.remove();
    else sThreadClient.set(pClientId);
  }
}
