package eu.velvevo.wsp.pack;

import eu.velvevo.commons.util.collections.ListFilterBase;
import eu.velvevo.wsp.res.IRes;

/**
 * An installed pack: resources and workspace type definitions delivered together.
 */
public interface IPack {

  enum InstallStatus {
    installPending, installed, installFailed
  }

  /** Errors, from the least to the most serious. */
  enum ErrorPack {
    noError(false), unknownError(true), malformedPack(true);

    protected final boolean fFatal;

    ErrorPack(boolean pFatal) {
      fFatal = pFatal;
    }

    public boolean isFatalError() {
      return fFatal;
    }
  }

  String getIdPack();

  /** The code of the pack, from its descriptor. */
  String getCodePack();

  InstallStatus getInstallStatus();

  ErrorPack getError();

  /** Gives the resources to the filter (when not null) and returns them. */
  Iterable<IRes> listRes(ListFilterBase<IRes> pFilter);

  /** Gives the workspace types and options to the filter (when not null) and returns them. */
  Iterable<IWspTypeDef> listWspTypeDef(ListFilterBase<IWspTypeDef> pFilter);
}
