/*
 * Content exposing material references plus an optional where element.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

interface ISearch<S: IMaterial> : IContent, IMaterialRefUris<S> {

  val where : Element?

}
