package eu.velvevo.kdo.doer.web

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoXml
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial

open class RSSChannelPre(
   rootUrl: String
) : RSSChannel(rootUrl) {

   val items = arrayListOf<RSSItem>()

   // Comparator by date descending (most recent to most old)
   // If one date is defined but not the other one, the date should be before the no-date
   fun sortItems() {
      items.sortWith { i1, i2 ->
         val t1 = i1.sortKey
         val t2 = i2.sortKey
         when {
            // Arguments are swapped to sort most recent first; items with no key go last, ordered
            // by title.
            t1 != null && t2 != null -> t2.compareTo(t1)
            t1 != null -> -1
            t2 != null -> 1
            else -> i1.title.compareTo(i2.title)
         }
      }
   }

   /**
    * Items are written in list order; call sortItems first to get date order.
    */
   override fun writeItems(rssPage: IDoSitePage<IMaterial>, o: IDoXml, c: DoCtx) { items.forEach { it.writeItem(rssPage, o, c) } }
}
