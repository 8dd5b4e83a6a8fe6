/*
 * Holds the state of one generation run and hands out doer instances by class. A lookup checks the
 * override map `doers` first, then creates the doer reflectively once and caches it in
 * `localDoers`; IDoerInitable doers get this context right after construction. doerFor picks a
 * doer registered for a material type in doersMat. Reference strings resolve to materials through
 * source nodes, whose material roots are cached per source URI. call keeps a CallTrace on a stack
 * while its callback runs, and findProp reads props from those traces before the context's own
 * props.
 */
package eu.velvevo.kdo.doer

import com.velvevo.src.ISrcContent
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects
import com.velvevo.src.feature.ids.SrcFeatureIds
import com.velvevo.src.feature.paths.SrcFeaturePaths

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.core.dialog.IContext
import eu.velvevo.kdo.dosite.IDoSiteMgr
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.gen.IKdoGen
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.material.IMaterialRoot
import eu.velvevo.kdo.material.MATERIALROOT_ASPECT_TYPE
import eu.velvevo.kdo.organizers.DoSingleton
import eu.velvevo.kdo.util.DoProps

open class DoCtx (val start: IMaterial, val generator: IKdoGen, val siteMgr: IDoSiteMgr, val classLoader: ClassLoader, val genCtx: IContext) {

  val props = DoProps()

  /**
   * Filled by resolveSrcNode. A null root is stored, but Kotlin's getOrPut treats a null value as
   * absent, so that source is queried again on the next lookup.
   */
  protected val materialRetentions = HashMap<String, IMaterialRoot?>()


  // Mappage par instances pour surcharges / spécifications
  val doers: Map<String, IDoer> = HashMap()
  /**
   * Pairs a doer type with a material type. Both classes are compared by identity, so same-named
   * classes from different loaders make different keys.
   */
  class DoerMatKey(val doer: Class<out IDoer>, val m: Class<out IMaterial>) {
    override fun equals(other: Any?): Boolean {
      other as DoerMatKey
      return this.doer === other.doer && this.m === other.m
    }
    override fun hashCode() : Int = (this.doer.hashCode() + this.m.hashCode())
  }
  /**
   * Maps each (doer type, material type) pair to a concrete doer class. Only setDoerForM fills it,
   * by casting this read-only view to a mutable map.
   */
  val doersMat: Map<DoerMatKey, Class<out IDoerFor<*>>> = HashMap()

  protected val localDoers = HashMap<String, IDoer>()

  inline fun <reified D: IDoer> doer() : D = doer(D::class.java)
  /**
   * Returns the override registered under the class name if there is one. Otherwise it returns one
   * instance per context, made with the no-arg constructor, and initDoer runs once on it before it
   * is returned.
   */
  fun <D: IDoer> doer(cls: Class<out D>) : D =
    (doers[cls.name] ?: localDoers.getOrPut(cls.name) {
      cls.getDeclaredConstructor().newInstance().also {
        if(it is IDoerInitable) {
          it.initDoer(this)
        }
      }
    }) as D
  /**
   * Same lookup by name, but the class is loaded and initialized through classLoader. Any
   * exception, such as a missing class or a constructor that throws, is published to LogMgr and
   * yields null.
   */
  fun <D: IDoer> doer(clsName: String) : D? =
    try {
      (doers[clsName]
        ?: localDoers.getOrPut(clsName){
            Class.forName(clsName, true, classLoader).getDeclaredConstructor().newInstance().also {
              if(it is IDoerInitable) {
                it.initDoer(this)
              }
            } as D
          })
      as D
    } catch (e: Exception) {
      LogMgr.publishException(e)
      null
    }

  /**
   * Falls back to the plain doer of type D when no class is registered for the runtime class of m.
   */
  inline fun <reified D: IDoerFor<*>> doerFor(m: IMaterial) : D =
    m.javaClass
      .let { cls ->
        doerFor<D, IMaterial>(D::class.java,cls)
      } ?: doer<D>()

  inline fun <reified D: IDoerFor<*>, reified M: IMaterial> doerFor() : D =
     doerFor <D,M> (D::class.java,M::class.java)
    ?: doer<D>()

  // Looks up the material class itself, then its member classes, then its interfaces (recursively).
  @Suppress("UNCHECKED_CAST")
  fun <D: IDoerFor<*>, M: IMaterial> doerFor (d: Class<out IDoer>, m: Class<out M>): D? {
    // For a class implementing interface A, which extends B, the search order is: the class
    // itself, then its member classes, then A, then B through recursion, and only after that any
    // later interface of the class.
    val c = doersMat[DoerMatKey(d, m)]
    if(c != null) return doer(c) as D
    for(mc in m.classes) {
      val c = doersMat[DoerMatKey(d, mc as Class<out IMaterial>)]
      if(c != null) return doer(c) as D
    }
    for(mc in m.interfaces) {
      mc as Class<out IMaterial>
      val c = doersMat[DoerMatKey(d, mc)]
      if(c != null) return doer(c) as D
      doerFor<D, IMaterial>(d, mc)?.also { return it }
    }
    return null
  }

  /**
   * Handle the kind of page for this material that can be unique.
   * If the page already exist, it is returned, otherwise it is added.
   */
  fun <M: IMaterial> singletonPage(mRoot: M, pageDoer: IDoerPage<M>, onAdded: ((IDoSitePage<M>)->Unit )? = null): IDoSitePage<M> {
    return doer<DoSingleton>().getOrAddPage(mRoot,pageDoer, onAdded)
  }

  fun resolveRefUri(refUri: String): IMaterial? {
    val fragStr = SrcFeaturePaths.extractFragment(refUri)

    // When a fragment is present, it is removed from the lookup path and passed to resolveSrcNode
    // as the xml id.
    val uri = if(fragStr == null) refUri else SrcFeaturePaths.extractPathWithoutFragment(refUri, fragStr)
    return (SrcFeatureIds.findNodeByRefUri(start.root.srcNode, uri)
      ?.let { targetSrcNode -> targetSrcNode to fragStr }
      ?.let { resolveSrcNode(it.first, it.second) })
  }

  /**
   * Here the fragment comes in separately, and refUri is used as the lookup path as it is.
   */
  fun resolveRefUri(refUri: String, frag: String?): IMaterial? {
    return (SrcFeatureIds.findNodeByRefUri(start.root.srcNode, refUri)
      ?.let { targetSrcNode -> targetSrcNode to frag }
      ?.let { resolveSrcNode(it.first, it.second) })
  }

  fun resolveSrcCtIdOrRefUri(ctIdOrRefUri: String): IMaterial? {
    val fragStr = SrcFeaturePaths.extractFragment(ctIdOrRefUri)
    val uri = if(fragStr == null) ctIdOrRefUri else SrcFeaturePaths.extractPathWithoutFragment(ctIdOrRefUri, fragStr)
    return (SrcFeatureIds.findNodeByCtIdOrRefUri(start.root.srcNode, uri)
      ?.let { targetSrcNode -> targetSrcNode to fragStr }
      ?.let { resolveSrcNode(it.first, it.second) })
  }

  fun resolveSrcNode(src: ISrcNode, xmlId: String? = null): IMaterial? {
    val root = materialRetentions.getOrPut(src.srcUri) {
      SrcFeatureCachedObjects.getObject(MATERIALROOT_ASPECT_TYPE, src as ISrcContent, false) as IMaterialRoot?
    } ?: return null
    // Without an xml id, the root's start material is returned. Otherwise the result is whatever
    // materialFromXmlId gives.
    return if(xmlId == null) root.start else root.materialFromXmlId(xmlId)
  }


  fun resolveMaterialGlobalId(fullId: String) : IMaterial? {
    // For "abc!x1", "abc" is resolved first and "x1" is then looked up as a local id in its root.
    // A plain "abc" returns the resolved material itself.
    val rootId = fullId.substringBefore('!')
    val rootM = resolveSrcCtIdOrRefUri(rootId) ?: return null
    return if(rootId.length < fullId.length)
      rootM.root.materialFromLocalId(fullId.substring(rootId.length+1))
    else rootM
  }

  class CallTrace(val from: IMaterial, val caller: IDoer, val to: IMaterial, val props: DoProps?)

  inline fun <reified D: IDoer> call(from: IMaterial, caller: IDoer, to: IMaterial, props: DoProps? = null, cb: (D)->Unit) : CallTrace? {
    /**
     * If the same from/caller/to triple is already on the stack, that trace is returned without
     * running cb, which stops a call cycle. Otherwise cb runs with the doer and the result is
     * null.
     */
    callers.firstOrNull { it.from === from && it.caller === caller && it.to === to }?.also {
      return it
    }
    pushCallTrack(from, caller, to, props)
    cb(doer<D>())
    popCallTrack()
    return null
  }

  /**
   * Exposed read-only as callers. call pushes and pops its entries in pairs.
   */
  protected val callStack = ArrayList<CallTrace>()

  val callers: List<CallTrace>
    get() = callStack

  fun <T> inCallTraces(from: IMaterial, cb: (IMaterial, CallTrace) -> T): T? {
      from.parent
    TODO()
  }

  inline fun <reified P: Any> findProp(): P? {
    // Traces are read newest first, so a prop set by an inner call hides the same prop type in
    // outer calls and in the context props.
    for(i in callers.size-1 downTo 0) {
      callers[i].props?.get<P>()?.also {
        return it
      }
    }
    return props.get<P>()
  }

  fun pushCallTrack(from: IMaterial, caller: IDoer, to: IMaterial, props: DoProps?) {
    callStack.add(CallTrace(from, caller, to, props))
  }
  fun popCallTrack() {
    callStack.removeLast()
  }

  inline fun <reified D: IDoer> overrideDoer(override: IDoer) {
    // The override is stored under its own class name and under D's name. Registering the same
    // override class a second time throws, so initDoer runs only on the first registration.
    val map = doers as HashMap<String, IDoer>
    map.put(override::class.java.name, override)?.also {
      throw ScException("Same class doer '${override::class.java.name}' can not override more than one doer.") }
      ?: also {
        if (override is IDoerInitable) {
          override.initDoer(this)
        }
        map.put(D::class.java.name,override)
      }
  }

  inline fun <reified D: IDoerFor<*>, reified M: IMaterial, reified REAL: IDoerFor<M>> setDoerForM() {
    (doersMat as MutableMap<DoerMatKey, Class<out IDoerFor<*>>>)[DoerMatKey(D::class.java, M::class.java)] = REAL::class.java
  }
}
