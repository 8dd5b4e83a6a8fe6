package eu.velvevo.kdo.util

/** Fait comme un cast mais retourne null si le cast échoue. */
inline fun <reified T : Any> Any.cast(): T? = if (this is T) this else null


/**
 * Null and empty both give null, so callers test only for null.
 */
inline fun <T: CharSequence> T?.nullIfEmpty() : T? = if(this!=null && this.isNotEmpty()) this else null
inline fun <T: Collection<*>> T?.nullIfEmpty() : T? = if(this!=null && this.isNotEmpty()) this else null
inline fun <T: Map<*,*>> T?.nullIfEmpty() : T? = if(this!=null && this.isNotEmpty()) this else null
