/*
 * A type reference extended with the list of chosen option references. The constructor copies the
 * type's fields, and fromJson rebuilds an instance from the map form of the JSON.
 */
package eu.velvevo.wsp.repos.wsptype;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A workspace type instance: the type and the options chosen.
 */
public class WspTypeInst extends WspTypeRef implements IWspTypeInst {
  protected List<? extends IWspTypeRef> fOptions;

  public WspTypeInst(IWspTypeRef pType, List<? extends IWspTypeRef> pOptions) {
    // The result is never an option, even when pType is one.
    super(pType.getKey(), pType.getVersion(), pType.getLang(), pType.getUri(), pType.getTitle(), false);
    // The list is stored as passed, so later changes to the caller's list show through getOptions.
    fOptions = pOptions;
  }

  @Override
  public List<? extends IWspTypeRef> getOptions() {
    return fOptions;
  }

  @Override
  public boolean isOption() {
    return false;
  }

  /** Reads the JSON that IWspTypeInst.writeJson writes: {wspType:{...}, wspOptions:[...]}. */
  public static WspTypeInst fromJson(Map<?, ?> pJson) {
    Object vType = pJson.get("wspType");
    // wspType is required and must be a map. wspOptions is optional, and its non-map entries are
    // skipped: {wspType:{key:"a"},wspOptions:[1,{key:"b"}]} gives type a with the single option b.
    if (!(vType instanceof Map)) throw new IllegalArgumentException("wspType missing");
    List<IWspTypeRef> vOptions = new ArrayList<>();
    Object vOpts = pJson.get("wspOptions");
    if (vOpts instanceof List) {
      for (Object vOpt : (List<?>) vOpts) {
        if (vOpt instanceof Map) vOptions.add(WspTypeRef.fromJson((Map<?, ?>) vOpt, true));
      }
    }
    return new WspTypeInst(WspTypeRef.fromJson((Map<?, ?>) vType, false), vOptions);
  }
}
