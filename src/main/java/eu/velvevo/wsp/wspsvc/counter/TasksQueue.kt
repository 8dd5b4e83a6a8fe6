package eu.velvevo.wsp.wspsvc.counter

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.core.universe.IUniverse

/**
 * Runs the tasks added in a background thread, in batches: a task added again while it waits is
 * queued once. The thread works in a thread session of the universe.
 */
class TasksQueue<T>(val universe: IUniverse, val run: (List<T>) -> Unit) {
  private val pending = LinkedHashSet<T>()
  private val lock = Object()
  @Volatile private var stopped = false
  private val thread = Thread({ loop() }, "TasksQueue").also { it.isDaemon = true; it.start() }

  fun add(task: T) {
    synchronized(lock) {
      if(pending.add(task)) lock.notifyAll()
    }
  }

  fun contains(task: T): Boolean = synchronized(lock) { pending.contains(task) }

  fun stop() {
    stopped = true
    synchronized(lock) { lock.notifyAll() }
  }

  private fun loop() {
    while(!stopped) {
      val batch: List<T>
      synchronized(lock) {
        while(pending.isEmpty() && !stopped) lock.wait()
        if(stopped) return
        // Lets the changes made together come in one batch.
        lock.wait(20)
        batch = ArrayList(pending)
        pending.clear()
      }
      universe.startThreadSession()
      try {
        run(batch)
      } catch(e: Throwable) {
        LogMgr.publishException(e)
      } finally {
        universe.endThreadSession()
      }
    }
  }
}
