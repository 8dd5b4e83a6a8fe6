package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoJs
import eu.velvevo.kdo.doer.IDoJson

/** Text written straight into the output of a writer. */
typealias DoFuncAppendable = (Appendable) -> Unit

/** JS written through a [IDoJs]. */
typealias DoJsFunction = (IDoJs) -> Unit

/** JSON written through a [IDoJson]. */
typealias DoJsonFunction = (IDoJson) -> Unit

/** The parameters of a JS call. */
typealias DoJsParams = IDoJs.IDoJsParams.() -> Unit
