/*
 * Static generator that exposes the root node where built pages are found by URI.
 */
package eu.velvevo.kdo.gen

import com.velvevo.src.ISrcNode

interface IKdoStaticGen: IKdoGen {
  val destRoot: ISrcNode;
}
