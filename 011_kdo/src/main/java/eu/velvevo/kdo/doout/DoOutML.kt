package eu.velvevo.kdo.doout

/**
 * Default set of HTML element names treated as drawn. It is mutable.
 */
val defaultHtmlDrawnElts = hashSetOf("img", "audio", "video", "table", "iframe", "canvas")
