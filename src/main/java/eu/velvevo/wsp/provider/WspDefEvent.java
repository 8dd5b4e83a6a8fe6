/*
 * Pairs an event type string with the workspace definition it concerns and hands the pair to
 * listeners. Since listeners compare types with ==, a type string built at run time would match
 * none of the constants.
 */
package eu.velvevo.wsp.provider;

/**
 * An event on a workspace definition. Types are compared by identity.
 */
public class WspDefEvent {
  public static final String TYPE_CREATED = "created";
  public static final String TYPE_PROPERTIES_UPDATED = "propertiesUpdated";
  public static final String TYPE_DELETED = "deleted";
  public static final String TYPE_permanentlyDeleted = "permanentlyDeleted";

  protected final String fEventType;
  protected final IWspDefinition fWspDefinition;

  public WspDefEvent(String pEventType, IWspDefinition pWspDefinition) {
    fEventType = pEventType;
    fWspDefinition = pWspDefinition;
  }

  public String getEventType() {
    return fEventType;
  }

  public IWspDefinition getWspDefinition() {
    return fWspDefinition;
  }
}
