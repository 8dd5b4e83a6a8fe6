@file:JvmName("JsonHandlerStackKt")

package eu.velvevo.commons.syntax.json

// Built at runtime so identity checks never match a parsed key with the same text
@JvmField
internal val OTHERKEY: String = StringBuilder().append("#OtherKey").toString()
