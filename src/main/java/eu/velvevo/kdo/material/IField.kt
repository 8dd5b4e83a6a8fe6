/*
 * Material field that can find the dataform that encloses it.
 */
package eu.velvevo.kdo.material

interface IField : IMaterial {
  override val parent: IMaterial

  val owner: IDataform
    get() {
      var p: IMaterial = parent
      while (p !is IDataform) {
        // Throws if a null parent is reached before any IDataform.
        p = p.parent!!
      }
      return p
    }
}
