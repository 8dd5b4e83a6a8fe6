package eu.velvevo.gen;

import com.velvevo.src.ISrcNode;

import eu.velvevo.core.dialog.IContext;

/**
 * A generator that writes all its pages at once under a destination folder.
 */
public interface IGenStatic extends IGen {

  /** Generates from the context made by the module (createContext) into pDestRoot. */
  void generate(IContext pContext, ISrcNode pDestRoot) throws Exception;
}
