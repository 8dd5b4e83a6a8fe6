package eu.velvevo.kdo.util

/** Destiné à échapper une chaine pour utilisation dans un identifiant css (retourne actuellement la chaine telle quelle) */
fun escapeCss(str: String): String = str
// TODO ESCAPE
