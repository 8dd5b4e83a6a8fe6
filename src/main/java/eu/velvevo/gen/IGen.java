package eu.velvevo.gen;

import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcNode;

import java.util.Map;

/**
 * A generator, pooled by its module: set up for a workspace before use and reset before it goes
 * back to the pool.
 */
public interface IGen {

  /** The folder of the static resources published with the generated pages. */
  void setPubRoot(ISrcNode pPubRoot);

  /** The skins of the workspace, by code. */
  void setMapSkins(Map<String, ISkin> pSkins);

  void reset() throws Exception;
}
