package eu.velvevo.kdo.doer

import com.velvevo.src.ISrcNode

import java.io.IOException

/**
 * Pour tout IDoOut de stockage dans un ISrcNode
 */
interface IDoOutToSrcNode {
   fun asSrcNode(): ISrcNode
   /**
    * This can throw IOException because closing the output may fail.
    */
   @Throws(IOException::class)
   fun closeAndGetSrcNode(): ISrcNode
}
