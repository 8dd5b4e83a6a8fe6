package eu.velvevo.commons.mem;

/**
 * Holds memory it can give back when asked: freeMemory drops what it can at the given priority
 * (higher frees more) and returns about how many bytes were freed.
 */
public interface IMemoryOwner {
  long freeMemory(int pPriority) throws Exception;
}
