/*
 * Turns a URL into an import path: empty becomes ".", bare names gain "./".
 */
@file:JvmName("IDoSiteMgrKt")

package eu.velvevo.kdo.dosite

fun urlForJsImport(url: String) = if (url.isEmpty()) "." else if (url[0] == '.' || url[0] == '/' || url.startsWith("http:") || url.startsWith("https:")) url else "./$url"
