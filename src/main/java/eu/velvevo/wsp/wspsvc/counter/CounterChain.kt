package eu.velvevo.wsp.wspsvc.counter

import eu.velvevo.commons.syntax.json.IJsonSerial
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

/**
 * The start of a counter chain: the source holding the start element and the chain id. Two chains
 * are equal when they start in the same source with the same id. srcInvolved holds the first
 * CounterItem of each source in the chain, the chain itself for its start source.
 */
class CounterChain(override val srcRef: String, override val srcUri: String, val chainId: String, val conf: ICounterConfig) : ICounterItem {
  override var next: ICounterNode? = null
  override var duplicates: MutableSet<ICounterItemDup>? = null
  val srcInvolved: ConcurrentMap<String, ICounterItem> = ConcurrentHashMap<String, ICounterItem>().also { it[srcRef] = this }

  override fun equals(other: Any?) = other is CounterChain && other.srcRef == srcRef && other.chainId == chainId
  override fun hashCode() = srcRef.hashCode() * 31 + chainId.hashCode()

  /** Writes the chain under its id: its nodes in order. */
  fun chains2JsonForDebug(o: IJsonSerial) {
    o.k("$srcRef/$chainId").arr {
      var n = next
      while(n != null) {
        when(n) {
          is ICounterEntry -> str("${n.entryId}=${n.number}")
          is ICounterItem -> str("<${n.srcRef}")
          is ICounterItemEnd -> str("${n.start.srcRef}>")
          is ICounterItemDup -> str("dup ${n.first.srcRef}")
        }
        n = n.next
      }
    }
  }
}

/** The span of an included source in a chain, closed by a CounterItemEnd. */
class CounterItem(override val srcRef: String, override val srcUri: String) : ICounterItem {
  override var next: ICounterNode? = null
  override var duplicates: MutableSet<ICounterItemDup>? = null
}

/** A second reference to a source already in the chain; it registers itself in first.duplicates. */
class CounterItemDup(override val first: ICounterItem) : ICounterItemDup {
  override var next: ICounterNode? = null

  init {
    (first.duplicates ?: HashSet<ICounterItemDup>().also { first.duplicates = it }).add(this)
  }
}

/** A numbered entry. */
class CounterEntry(override val entryId: String, override var number: Int) : ICounterEntry {
  override var next: ICounterNode? = null
}

/** A duplicate met while walking a chain: the node before it and the number there. */
class OtherDup(val dup: ICounterItemDup, val prev: ICounterNode, val prevNum: Int)
