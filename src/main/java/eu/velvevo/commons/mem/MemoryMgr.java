package eu.velvevo.commons.mem;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The owners of memory that can be asked to free some. Owners are held weakly.
 */
public class MemoryMgr {
  protected static final Map<IMemoryOwner, Boolean> sOwners = Collections.synchronizedMap(new WeakHashMap<>());

  public static void registerMemoryOwner(IMemoryOwner pOwner) {
    sOwners.put(pOwner, Boolean.TRUE);
  }

  public static void unregisterMemoryOwner(IMemoryOwner pOwner) {
    sOwners.remove(pOwner);
  }
}
