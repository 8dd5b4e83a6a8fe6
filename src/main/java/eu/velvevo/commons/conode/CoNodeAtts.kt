package eu.velvevo.commons.conode

/** The attribute node of this name, or null. */
fun ICoNode.getAtt(name: String): ICoNode? = getAtt(this, name)
