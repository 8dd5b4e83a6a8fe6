/*
 * Holds property-key string constants, reachable from Java through the DoSiteMgrKt class.
 */
@file:JvmName("DoSiteMgrKt")

package eu.velvevo.kdo.gen

const val GENPROP_addTsInQs = "destination.url.addTsInQs"
const val GENPROP_firstPageDestUri = "destination.url.firstPageDestUri"
