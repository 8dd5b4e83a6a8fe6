package eu.velvevo.gen;

import com.velvevo.src.ISrcContent;

import eu.velvevo.core.dialog.IContext;

/**
 * A generator that makes one page per request.
 */
public interface IGenDynamic extends IGen {

  /** The page at pDestUrl (with its query string, or null), or null when there is none. */
  ISrcContent getPage(IContext pContext, String pDestUrl, String pQueryString) throws Exception;
}
