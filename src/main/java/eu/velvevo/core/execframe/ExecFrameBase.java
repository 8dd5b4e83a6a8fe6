package eu.velvevo.core.execframe;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.universe.IUniverse;

/**
 * Base of the exec frames. A frame is declared in the universe configuration by an
 * <code>execFrame</code> element whose content injectParams reads.
 */
public abstract class ExecFrameBase implements IExecFrame {
  protected final IUniverse.IUniverseInternal fUniverse;
  protected final String fCode;

  public ExecFrameBase(IUniverse.IUniverseInternal pUniverse, String pCode) {
    fUniverse = pUniverse;
    fCode = pCode;
  }

  public IUniverse getUniverse() {
    return fUniverse;
  }

  public String getCode() {
    return fCode;
  }

  /** The loader of the frame's configuration element. */
  public abstract FragmentSaxHandlerBase injectParams();
}
