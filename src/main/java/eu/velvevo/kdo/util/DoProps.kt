/*
 * Keeps at most one value per class key, so each class acts as a slot for its own instance.
 * Lookups go by class; getOrAdd creates on first use, set with null removes, and the setIfNone and
 * init variants add.
 */
package eu.velvevo.kdo.util

import java.util.IdentityHashMap

class DoProps {
  /**
   * Keys match by Class identity, so a value stored under a supertype is not found through a
   * subclass key.
   */
  val `$map`: IdentityHashMap<Class<*>, Any?> = IdentityHashMap()

  inline fun <reified P: Any> get(): P? {
    return `$map`[P::class.java] as P?
  }
  fun <P> get(c: Class<P>): P? {
    return `$map`[c] as P?
  }

  fun has(v: Any): Boolean {
    // True only when the value under v's exact runtime class equals v.
    return `$map`[v.javaClass] == v
  }

  inline fun <reified P: Any> getOrAdd(): P {
    // Requires a public no-argument constructor. getOrPut also replaces a stored null with a new
    // instance.
    return `$map`.getOrPut(P::class.java) { P::class.java.getConstructor().newInstance() } as P
  }
  fun <P> getOrAdd(c: Class<P>): P {
    return `$map`.getOrPut(c) { c.getConstructor().newInstance() } as P
  }

  inline fun <reified P> getOrAdd(creator: () -> P): P {
    return `$map`.getOrPut(P::class.java, creator) as P
  }

  inline fun <reified P> set(value: P?): P? {
    return set(P::class.java, value)
  }
  fun <P> set(cls: Class<P>, value: P?): P? {
    // A null value removes the key and returns the previous value.
    if(value == null) {
      return `$map`.remove(cls) as P?
    }
    return `$map`.put(cls, value) as P?
  }
  fun <P: Any> setObject(obj: P): P? {
    return `$map`.put(obj.javaClass, obj) as P?
  }

  inline fun <reified P: Any> remove(): P? {
    return `$map`.remove(P::class.java) as P?
  }

  inline fun <reified P> setIfNone(value: P?): Boolean {
    return setIfNone(P::class.java, value)
  }
  fun <P> setIfNone(cls: Class<P>, value: P?): Boolean {
    // containsKey makes a key holding null count as present.
    if(`$map`.containsKey(cls)) {
      return false
    }
    `$map`[cls] = value
    return true
  }
  fun <P: Any> setObjectIfNone(obj: P): Boolean {
    if(`$map`.containsKey(obj.javaClass)) {
      return false
    }
    `$map`[obj.javaClass] = obj
    return true
  }


  inline fun <reified P> init(value: P?): DoProps {
    set(P::class.java, value)
    return this
  }
  fun <P> init(cls: Class<P>, value: P): DoProps {
    // Unlike set, a null here is stored, not removed.
    `$map`[cls] = value
    return this
  }
  fun <P: Any> initObject(obj: P): DoProps {
    `$map`[obj.javaClass] = obj
    return this
  }


  fun getList() : Collection<Any?> {
    return `$map`.values
  }

}
