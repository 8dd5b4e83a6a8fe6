package eu.velvevo.kdo.material

class MultiField<E : IField> : ArrayList<E>() {
  /**
   * First non-null result in insertion order, otherwise null.
   */
  fun <T :Any>  inEach(cb : (E)-> T?) : T? {
    for(v in this) {
      cb(v)?.also{ return it}
    }
    return null
  }
  /**
   * Ne stocke le field que s'il est non null
   */
  fun addField(f : E?) {
    if(f != null) add(f)
  }
}
