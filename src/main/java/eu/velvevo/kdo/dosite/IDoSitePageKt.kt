/*
 * Extension helpers on a site page: typed props lookup, lazily created props and anchors map, and
 * its URL.
 */
package eu.velvevo.kdo.dosite

import eu.velvevo.kdo.util.AnchorsMap
import eu.velvevo.kdo.util.DoProps

inline fun <reified P:Any> IDoSitePage<*>.prop() : P? = props?.`$map`?.get(P::class.java) as P?

val IDoSitePage<*>.forceProps : DoProps get() = props ?: DoProps().also { props = it}

/**
 * Goes through forceProps, so reading it stores both a props object and an AnchorsMap on the page.
 */
val IDoSitePage<*>.anchorsMap : AnchorsMap get() = forceProps.`$map`.getOrPut(AnchorsMap::class.java) { AnchorsMap() } as AnchorsMap

fun IDoSitePage<*>.destUrl(anchor : String?=null, qs : String?=null, subPath : String?=null, noQsTs : Boolean = false) = siteMgr.urlToPage(this, anchor, qs, subPath, noQsTs)
