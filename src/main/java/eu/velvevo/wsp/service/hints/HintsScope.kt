package eu.velvevo.wsp.service.hints

import eu.velvevo.commons.conode.ICoNode

/**
 * What hints are asked for: the node tree of the item from the node from, and the families (all
 * when null).
 */
class HintsScope(val from: ICoNode?, val families: Array<String>?)
