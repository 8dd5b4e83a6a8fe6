package eu.velvevo.kdo.dosite

import eu.velvevo.kdo.doer.DoCtx

/**
 * Resolvers are tried in registration order, and the first page returned that is not null is
 * produced.
 */
interface IDoDynSiteMgr : IDoSiteMgr {
  /**
   * function:(destUrl:String, queryString:String?, doCtx:DoCtx)->IDoSitePage<*>?
   * This function must resolve the url to a DoSitePage and return it, or null.
   */
  fun addPageResolver(resolver : (String, String?, DoCtx)->IDoSitePage<*>?)
}
