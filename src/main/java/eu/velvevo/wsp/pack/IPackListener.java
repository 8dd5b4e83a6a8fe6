package eu.velvevo.wsp.pack;

/**
 * Told when packs are added or removed.
 */
public interface IPackListener {

  enum EventType {
    addedPack, removedPack
  }

  void onPackUpdate(IPack pPack, EventType pEventType);
}
