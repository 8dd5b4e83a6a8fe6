package eu.velvevo.wsp.wspsvc.skinset;

import com.velvevo.m.ge.generator.ISkin;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.repos.wspmeta.SkinsConfig;
import eu.velvevo.wsp.service.skinpack.SkinPack;
import eu.velvevo.wsp.service.skinpack.SvcSkinPack;
import eu.velvevo.wsp.wspsvc.IWspService;
import eu.velvevo.wsp.wspsvc.WspSvcBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

public class WspSvcSkinSet extends WspSvcBase implements SvcSkinPack.ISkinPackListener {
  public static final String SVCCODE_skinSet = "skinSet";

  /**
   * La clé du paramètre WSP ayant servi à filtrer les skins sets pour la création du WSP
   */
  protected String fWspParamFilterKey = null;

  /**
   * La liste des skinSet déclarés dans le Wsp
   */
  protected HashMap<String, SkinSetWsp> fWspSkinSets = new HashMap<>();

  /**
   * Les skins sets actuellement disponibles dans le Wsp.
   */
  protected TreeMap<String, ISkinSet> fAllSkinSets;

  /**
   * Les skins sets actuellement activés par le paramètre WspParam : "skinsConfig"
   */
  protected List<ISkinSet> fEnabledSkinSets = new ArrayList<>();

  /**
   * Les skins activés pour chaque classe.
   */
  protected Map<String, Map<String, ISkin>> fSkinsByClass;

  /**
   * Constructeur standard.
   *
   * @param pSvcCode le code du service.
   */
  public WspSvcSkinSet(final String pSvcCode) {
    super(pSvcCode);
  }

  /**
   * Checked exceptions from the serializer are rethrown unchecked via TunneledException. Requires
   * startSvc to have run, since fAllSkinSets is only created there.
   */
  public synchronized void writeAllSkinSets(IJsonSerializer pJson, String pTargetLang) {
    try {
      pJson.startObject();
      pJson.key("skinSets").startArray();
      for(ISkinSet vSkinSet : fAllSkinSets.values()) {
        pJson.startObject();
        pJson.key("code").valString(vSkinSet.getSkinSetCode());
        pJson.key("version").valNumber(vSkinSet.getSkinSetVersion());
        pJson.key("title").valString(vSkinSet.getTitle(pTargetLang));
        // Optional keys are written only when set, so absent "hiddenByDefault" or "filter" means
        // false or none.
        if(vSkinSet.isHiddenByDefault()) {
          pJson.key("hiddenByDefault").valBoolean(true);
        }
        if(vSkinSet.getFilter() != null) {
          pJson.key("filter").valString(vSkinSet.getFilter());
        }
        pJson.endObject();
      }
      pJson.endArray();
      pJson.endObject();
    } catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Retourne tous les skins enregistrés pour une classe.<br/>
   * La map résultat est une map linkedHashMap ayant dans l'ordre d'enregistrement dans les skins set. La priorité des skins doit être prise en compte
   * lors de cet enregistrement (de sorte que les skins de priorité supérieure ne peuvent pas être remplacés par des skins de moindre priorité).
   *
   * @param pSkinClass la classe pour laquelle tous les skins doivent être retournés. Non null.
   * @return la map des skins pour cette classe. Non null.
   */
  @NotNull
  public synchronized Map<String, ISkin> getSkinsForClass(String pSkinClass) {
    // Results are cached per class until rebuildSkinSets clears the cache; fSkinsByClass is null
    // before startSvc.
    Map<String, ISkin> vResult = fSkinsByClass.get(pSkinClass);
    if(vResult == null) {
      vResult = new LinkedHashMap<>();
      // Enabled sets follow the order built in rebuildSkinSets, which decides which of two
      // equal-priority skins with the same code wins.
      for(ISkinSet vSkinSet : fEnabledSkinSets) {
        addSkinForClass(vSkinSet, pSkinClass, vResult);
      }
      // Si aucun skinSet activé pour cette classe, au moins le skin par défaut doit être ajouté.
      if(vResult.isEmpty()) {
        // Fallback order: the enabled sets, then the declared "default" set, then the first
        // declared set that has a skin for this class. fWspSkinSets is a HashMap, so declaration
        // order does not decide that last step.
        addSkinForClass(this.fWspSkinSets.get("default"), pSkinClass, vResult);
        // Et si aucun skin n'existe toujours pour la classe, on ajoute le premier skin trouvé parmi les skinSets déclarés sur le Wsp.
        if(vResult.isEmpty()) {
          for(ISkinSet vSkinSet : fWspSkinSets.values()) {
            addSkinForClass(vSkinSet, pSkinClass, vResult);
            if(!vResult.isEmpty())
              break;
          }
        }
      }
      // Empty results are cached too, so the fallback search runs once per class until the next
      // rebuild.
      fSkinsByClass.put(pSkinClass, vResult.isEmpty() ? Collections.EMPTY_MAP : Collections.unmodifiableMap(vResult));
    }
    return vResult;
  }

  public synchronized ISkinSet getSkinSet(String pSkinSetCode) {
    return fAllSkinSets.get(pSkinSetCode);
  }

  @Override
  public IWspService.IWspServiceInternal overrideServiceInMaster(@NotNull IWspService.IWspServiceInternal pSvcInMaster) {
    if(pSvcInMaster instanceof WspSvcSkinSet) {
      WspSvcSkinSet vSvc = (WspSvcSkinSet)pSvcInMaster;
      // La map à redéfinir
      Map<String, SkinSetWsp> vMapToOverride = vSvc.fWspSkinSets; // Map modifiable (voir loader)
      // Ecrasement des skinSets
      for(SkinSetWsp vSkinSet : fWspSkinSets.values()) {
        // Sets missing from the master are cloned and bound to the master service; existing ones
        // receive this service's skins by merge.
        SkinSetWsp vToOverride = vMapToOverride.get(vSkinSet.getSkinSetCode());
        if(vToOverride == null) {
          vMapToOverride.put(vSkinSet.getSkinSetCode(), vSkinSet.clone(vSvc));
        } else {
          // Ecrasement des skins du skinSet
          vSkinSet.mergeSkinSetIn(vToOverride);
        }
      }
    } else {
      return super.overrideServiceInMaster(pSvcInMaster);
    }
    return pSvcInMaster;
  }

  // SERVICE

  @Override
  public synchronized void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) throws Exception {
    super.startSvc(pNextSteps);
    // The listener is added before the maps exist. onSkinPackUpdates locks this object, so a
    // notification waits until this synchronized method has finished.
    getSvcSkinPack().addListener(this);
    fAllSkinSets = new TreeMap<>();
    fEnabledSkinSets = new ArrayList<>();
    fSkinsByClass = new HashMap<>();
    rebuildSkinSets();
  }

  @Override
  public void stopSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    super.stopSvc(pNextSteps);
    SvcSkinPack vPack = getSvcSkinPack();
    if(vPack != null) {
      // The skin pack service may be absent, hence the null check.
      vPack.removeListener(this);
    }
  }

  @Override
  public void onSkinPackUpdates(SkinPack pPack, boolean pAdded) {
    // Only packs that apply to this workspace type trigger a rebuild, and only then is the lock
    // taken.
    if(pPack.isAvailableFor((getWorkspace().getWspType()))) {
      synchronized(this) {
        rebuildSkinSets();
      }
    }
  }

  @Override
  public ISvcDialog newDialog() {
    return new WspSvcSkinSetDialog(this);
  }

  protected void addSkinForClass(ISkinSet pSkinSet, String pSkinClass, Map<String, ISkin> pResult) {
    if(pSkinSet == null)
      return;
    ISkin vSkin = pSkinSet.getSkin(getWorkspace(), pSkinClass);
    if(vSkin != null) {
      // LinkedHashMap keeps a re-put key in its first position. With old priority 5 and new
      // priority 3 the old skin is restored; with equal priorities the later skin wins.
      ISkin vOld = pResult.put(vSkin.getCode(), vSkin);
      // il doit toujours y avoir replacement seulement si la priorité du skin est plus haute que l'ancien, sinon il faut rétablir l'ancien
      if(vOld != null && vOld.getPriority() > vSkin.getPriority()) {
        pResult.put(vSkin.getCode(), vOld);
      }
    }
  }

  protected SvcSkinPack getSvcSkinPack() {
    return (SvcSkinPack)getUniverse().getService("skinPack");
  }

  protected void rebuildSkinSets() {
    // Callers must hold this object's lock. The assert only checks this when assertions are
    // enabled.
    assert Thread.holdsLock(this);
    fAllSkinSets.clear();
    // Declared sets go in first; pack sets are added after them. The TreeMap orders everything by
    // code.
    fAllSkinSets.putAll(fWspSkinSets);
    SvcSkinPack vSvcSkinPack = getSvcSkinPack();
    if(vSvcSkinPack != null) {
      vSvcSkinPack.fillSkinSetsForWspType(fAllSkinSets, getWorkspace().getWspType());
    }
    // Calcule les skinsSets visibles
    fEnabledSkinSets.clear();
    SkinsConfig vSkinsConfig = (SkinsConfig)getWorkspace().getWspDefinition().getWspParam("skinsConfig");
    if(vSkinsConfig == null) {
      // Ajoute tous ceux qui ne sont pas explicitement cachés
      for(ISkinSet vSkinSet : fAllSkinSets.values()) {
        if(!vSkinSet.isHiddenByDefault()) {
          fEnabledSkinSets.add(vSkinSet);
        }
      }
    } else {
      // Rules: "show" codes come first, in list order. Then every set not hidden by default is
      // added, unless "hide" starts with "*". Finally the "hide" codes are removed, even shown
      // ones. Example: show=[b], hide=[*,c] enables only b. Unknown codes are ignored.
      if(vSkinsConfig.show != null) {
        // Ajoute tous ceux explicitement montrés
        for(String k : ObjectConverter.getStringList(vSkinsConfig.show)) {
          ISkinSet vSkinSet = fAllSkinSets.get(k);
          if(vSkinSet != null) {
            fEnabledSkinSets.add(vSkinSet);
          }
        }
      }
      String[] vHide = vSkinsConfig.hide == null ? null : ObjectConverter.getStringList(vSkinsConfig.hide);
      // "*" is recognised only as the first hide entry.
      boolean vHideDefault = vHide != null && vHide.length > 0 && "*".equals(vHide[0]);
      if(!vHideDefault) {
        // Ajoute tous ceux qui ne sont pas explicitement cachés
        for(ISkinSet vSkinSet : fAllSkinSets.values()) {
          // The contains check avoids adding a set already listed by "show".
          if(!vSkinSet.isHiddenByDefault() && !fEnabledSkinSets.contains(vSkinSet)) {
            fEnabledSkinSets.add(vSkinSet);
          }
        }
      }
      if(vHide != null) {
        // Retire ceux explicitement cachés
        for(int i = vHideDefault ? 1 : 0; i < vHide.length; i++) {
          ISkinSet vSkinSet = fAllSkinSets.get(vHide[i]);
          if(vSkinSet != null) {
            fEnabledSkinSets.remove(vSkinSet);
          }
        }
      }
    }
    if(fEnabledSkinSets.isEmpty()) {
      // Only a declared "default" set serves as last resort, never a pack set.
      ISkinSet vDefault = fWspSkinSets.get("default");
      if(vDefault != null)
        fEnabledSkinSets.add(vDefault);
    }
    // Cleared last, so the next lookup recomputes from the new enabled list.
    this.fSkinsByClass.clear();
  }

}
