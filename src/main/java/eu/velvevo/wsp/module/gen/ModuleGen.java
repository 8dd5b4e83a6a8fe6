/*
 * Turns an imported module definition into a working generator service for a workspace. The
 * x-setters store the raw definition, then wLinkModules derives the generator code, class loader,
 * generator class and KDO flag from it, and registers the module for memory reclamation until
 * wRemove. Generator instances are pooled: the pop methods take one from fPoolGenerators or build
 * one, freeGenerator resets and returns it, and freeMemory trims the pool, each under a lock on
 * that list. Context creation picks either a KDO material context or an agent-based context, and
 * both paths go through getParentContext, which enforces the generator permission.
 */
package eu.velvevo.wsp.module.gen;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.SgnModuleBase;
import com.velvevo.m.ge.context.ContextAgtGen;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.m.ge.generator.web.WebGenerator;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.mem.IMemoryOwner;
import eu.velvevo.commons.mem.MemoryMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IAgtPrincRef;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.agt.impl.CtxAdapterAgtInputs;
import eu.velvevo.core.agt.impl.CtxAdapterAgtProvider;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.gen.IGen;
import eu.velvevo.gen.IGenDynamic;
import eu.velvevo.gen.IGenStatic;
import eu.velvevo.gen.kdo.KdoGenContext;
import eu.velvevo.kdo.gen.IKdoGen;
import eu.velvevo.kdo.material.IMaterial;
import eu.velvevo.kdo.material.IMaterialRoot;
import eu.velvevo.kdo.material.MaterialKt;
import eu.velvevo.wsp.agt.AgtBagWsp;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.impl.ItemProblem;
import eu.velvevo.wsp.module.bsbinding.BsBinding;
import eu.velvevo.wsp.module.bsbinding.IModuleBsBinding;
import eu.velvevo.wsp.objecttype.IObjectType;
import eu.velvevo.wsp.res.IResMgrHolder;
import eu.velvevo.wsp.wspsvc.skinset.WspSvcSkinSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Expose un générator comme une ressource de l'espace disque
 *
 */
public class ModuleGen extends SgnModuleBase implements IModuleGen, IMemoryOwner {

  /**
   * Hook run for each configured definition while a non-KDO context is built; it registers an
   * agent bag in that context's provider.
   */
  public static interface IAgtBagDef {
    void initAgtBags(ISrcNode pSrc, Element pSrcElement, IContext pContext, ICtxAdapterAgtProvider pCtxAgtProvider) throws Exception;
  }

  public static abstract class AgtBagDefBase implements IAgtBagDef {
    protected String fAlias;

    public AgtBagDefBase(String pAlias) {
      // The stored alias always ends with ';', so an alias "main" is registered as "main;".
      fAlias = pAlias + ";";
    }
  }

  /**
   * Reuses the agent bag already attached to the source: the principal reference is resolved from
   * the source URI alone and its bag is looked up in the new context; a missing bag fails the
   * whole context creation.
   */
  public static class AgtBagDefRedirect extends AgtBagDefBase {
    public AgtBagDefRedirect(String pAlias) {
      super(pAlias);
    }

    @Override
    public void initAgtBags(ISrcNode pSrc, Element pSrcElement, IContext pContext, ICtxAdapterAgtProvider pCtxAgtProvider) throws Exception {
      IAgtPrincRef vRef = pCtxAgtProvider.resolveAgtPrincRefFromSrcPath(pSrc.getSrcUri(), null, null, null);
      IAgtBag vAgtBag = pCtxAgtProvider.getAgtBagByRef(vRef, pContext);
      if (vAgtBag == null) {
        throw LogMgr.newException("Agent bag not found in source : %s", pSrc.getSrcUri());
      }
      pCtxAgtProvider.putAliasForAgtBag(fAlias, vAgtBag);
    }
  }

  /**
   * Builds a fresh bag over the source element, backed by the bindings added through addBsBinding.
   */
  public static class AgtBagDefAppend extends AgtBagDefBase {
    protected List<IModuleBsBinding.IBsBinding> fBsBindings = new ArrayList<>();

    public AgtBagDefAppend(String pAlias) {
      super(pAlias);
    }

    @Override
    public void initAgtBags(ISrcNode pSrc, Element pSrcElement, IContext pContext, ICtxAdapterAgtProvider pCtxAgtProvider) throws Exception {
      // The bag receives this definition's own list rather than a copy, so bindings added later
      // are also seen by bags already built.
      SimpleAgtBag vBag = new SimpleAgtBag(fBsBindings, pSrcElement, pCtxAgtProvider, pSrc);
      pCtxAgtProvider.putAliasForAgtBag(fAlias, vBag);
    }

    public void addBsBinding(IHWorkspace pBsWsp, String pBsUri) {
      fBsBindings.add(new BsBinding(pBsWsp, pBsUri));
    }
  }

  public static class AgtBagDefNew extends AgtBagDefAppend {
    public AgtBagDefNew(String pAlias) {
      super(pAlias);
    }

    @Override
    public void initAgtBags(ISrcNode pSrc, Element pSrcElement, IContext pContext, ICtxAdapterAgtProvider pCtxAgtProvider) throws Exception {
      throw LogMgr.newException("TODO...");
    }
  }

  /**
   * Workspace agent bag whose root element and bindings come from its constructor instead of being
   * looked up.
   */
  public static class SimpleAgtBag extends AgtBagWsp {
    protected List<IModuleBsBinding.IBsBinding> fBsBindings;
    protected Element          fRootSrcElement;

    public SimpleAgtBag(List<IModuleBsBinding.IBsBinding> pBsBindings, Element pRootSrcElement, IAgtProvider pAgtProvider, ISrcNode pSrcNode) throws Exception {
      super(pAgtProvider, pSrcNode);
      fBsBindings = pBsBindings;
      fRootSrcElement = pRootSrcElement;
    }

    @Override
    protected Element getRootSrcElement() throws Exception {
      // A null element falls back to the inherited lookup, so a bag built without an element still
      // finds a root.
      if (fRootSrcElement != null) {
        return fRootSrcElement;
      }
      return super.getRootSrcElement();
    }

    @Override
    protected List<IModuleBsBinding.IBsBinding> getBsBindings(IContext pContext) throws Exception {
      return fBsBindings;
    }
  }

  /**
   * Upper bound on pooled instances per module; it is static and mutable, so a change affects
   * every ModuleGen at once.
   */
  public static int sMaxGenPoolSize = 10;

  protected String                                         fGenTitle;
  protected String                                         fGeneratorCode;
  protected String                                         fGeneratorSkinClass;
  protected String                                         fContextCode;
  protected List<IAgtBagDef>                               fAgtBagDefs              = new ArrayList<>();
  protected String                                         fClassGenerator;
  protected String                                         fClassLoaderKey;
  protected String                                         fGenPerm;
  /**
   * Set only by wLinkModules and null before it runs, so popGenerator needs the module to be
   * linked first.
   */
  protected Class<? extends IGen>                          fClassGen;
  protected boolean                                        fIsKdoGen;
  protected String                                         fPublishFiles;
  /**
   * Idle generators, used as a stack; guarded by synchronizing on the list itself.
   */
  protected ArrayList<IGen>                                fPoolGenerators          = new ArrayList<>();
  protected Boolean                                        fSharedGen;
  protected ClassLoader                                    fClassLoader;

  public ModuleGen(IObjectType.IObjectTypeInternal pType, String pCdModule, String pRegExpSgn) {
    super(pType, pCdModule, pRegExpSgn);
  }

  @Override
  public String getGeneratorCode() {
    return fGeneratorCode;
  }

  @Override
  public String getGeneratorTitle() {
    return fGenTitle;
  }

  @Override
  public String getGeneratorPerm() {
    return fGenPerm;
  }

  @Override
  public Collection<ISkin> getSkins(IHWorkspace pWsp) {
    WspSvcSkinSet vSvc = (WspSvcSkinSet) pWsp.getWspService("skinSet");
    if (vSvc == null) {
      return Collections.EMPTY_LIST;
    }
    HashSet<ISkin> vSkins = new HashSet<>();
    if (fGeneratorSkinClass != null) {
      vSkins.addAll(vSvc.getSkinsForClass(fGeneratorSkinClass).values());
    }
    return vSkins;
  }

  @Override
  public IGenStatic popStaticGenerator(IHWorkspace pWsp) throws Exception {
    // popGenerator hands out whatever class was linked, so a mismatch only shows up as this cast
    // failing; the generator code is added to the exception's message before it is rethrown.
    try {
      return (IGenStatic) popGenerator(pWsp);
    } catch (ClassCastException e) {
      throw (ClassCastException) LogMgr.addMessage(e, "Generator " + fGeneratorCode + " is not a static generator.");
    }
  }

  @Override
  public IGenDynamic popDynamicGenerator(IHWorkspace pWsp) throws Exception {
    try {
      return (IGenDynamic) popGenerator(pWsp);
    } catch (ClassCastException e) {
      throw (ClassCastException) LogMgr.addMessage(e, "Generator " + fGeneratorCode + " is not a dynamic generator.");
    }
  }

  /**
   * Takes the most recently freed instance, or creates one with the no-argument constructor and
   * points its publication root at the relocated fPublishFiles node. The skin map is rebuilt from
   * the given workspace on every pop because the pool is not tied to a workspace, and a new
   * HashMap is passed so the instance does not hold the service's own map.
   */
  protected IGen popGenerator(IHWorkspace pWsp) throws Exception {

    IGen vResult;
    synchronized (fPoolGenerators) {
      int vSize = fPoolGenerators.size();
      if (vSize > 0) {
        vResult = fPoolGenerators.remove(vSize - 1);
      } else {
        vResult = fClassGen.getDeclaredConstructor().newInstance();
        vResult.setPubRoot(SrcFeatureRelocate.relocateAsRoot(getType().getWorkspace().findNodeByUri(fPublishFiles)));
      }
      WspSvcSkinSet vSvc = (WspSvcSkinSet) pWsp.getWspService("skinSet");
      if (vSvc != null) {
        HashMap<String, ISkin> vSkins = new HashMap<String, ISkin>();
        if (fGeneratorSkinClass != null) {
          vSkins.putAll(vSvc.getSkinsForClass(fGeneratorSkinClass));
        }
        vResult.setMapSkins(vSkins);
      } else {
        vResult.setMapSkins(Collections.EMPTY_MAP);
      }
    }
    return vResult;
  }

  @Override
  public void freeGenerator(IGen pGenerator) {
    if (pGenerator != null) {
      // This unlocked check skips the reset when the pool is already full; the check is repeated
      // inside the lock because another thread may fill the pool in between.
      if (fPoolGenerators.size() < sMaxGenPoolSize) {
        try {
          pGenerator.reset();
          synchronized (fPoolGenerators) {
            if (fPoolGenerators.size() < sMaxGenPoolSize) fPoolGenerators.add(pGenerator);
          }
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
  }

  @Override
  public IContext createContext(IItemDef pItemContent, String pIdSubItem, IDialog pCallerDialog) throws Exception, ScSecurityError {
    if (fIsKdoGen) {
      IMaterialRoot vMRoot = (IMaterialRoot) SrcFeatureCachedObjects.getObject(MaterialKt.MATERIALROOT_ASPECT_TYPE, pItemContent.getSrcNode(), false);
      if (vMRoot == null) {
        throw LogMgr.newException("Xml document not found for '%s'.", pItemContent.getSrcNode().getSrcUri());
      }
      IMaterial vMaterial;
      if (pIdSubItem != null) {
        vMaterial = vMRoot.materialFromXmlId(pIdSubItem);
        if (vMaterial == null) {
          throw LogMgr.newException("XmlId '%s' not found in document '%s'.", pIdSubItem, pItemContent.getSrcNode().getSrcUri());
        }
      } else {
        vMaterial = vMRoot.getStart();
      }
      return createKdoContext(vMaterial, pCallerDialog);
    } else {
      Document vSrcDoc = SrcFeatureCachedObjects.getDom(pItemContent.getSrcNode(), false);
      if (vSrcDoc == null) {
        throw LogMgr.newException("Dom document not found for '%s'.", pItemContent.getSrcNode().getSrcUri());
      }
      Element vSrcElement;
      if (pIdSubItem != null) {
        vSrcElement = vSrcDoc.getElementById(pIdSubItem);
        if (vSrcElement == null) {
          throw LogMgr.newException("Id subItem '%s' not found in '%s'.", pIdSubItem, pItemContent.getSrcNode().getSrcUri());
        }
      } else {
        vSrcElement = vSrcDoc.getDocumentElement();
      }
      return createContext(pItemContent.getSrcNode(), vSrcElement, pCallerDialog);
    }
  }

  @Override
  public IContext createContext(ISrcNode pSrc, Element pSrcElement, IDialog pCallerDialog) throws Exception, ScSecurityError {
    if (fIsKdoGen) {
      IMaterialRoot vMaterialRoot = (IMaterialRoot) SrcFeatureCachedObjects.getObject(MaterialKt.MATERIALROOT_ASPECT_TYPE, pSrc, false);
      if (vMaterialRoot == null) {
        return null;
      }
      IMaterial vMaterial = (pSrcElement == null ? vMaterialRoot.getStart() : vMaterialRoot.materialFromNode(pSrcElement));
      if (vMaterial == null) {
        return null;
      }
      return createKdoContext(vMaterial, pCallerDialog);
    } else {
      IContext vFromCtx = getParentContext(pSrc, pCallerDialog);
      ContextAgtGen vContext = new ContextAgtGen(vFromCtx);
      vContext.setContextCode(fContextCode);
      CtxAdapterAgtInputs vAgtDatas = new CtxAdapterAgtInputs();
      vContext.setAgtDatas(vAgtDatas);
      ICtxAdapterAgtProvider vAgtProvider = new CtxAdapterAgtProvider(pSrc.getAspect(IAgtProvider.AGTPROVIDER_ASPECT_TYPE));
      vContext.setAgtProvider(vAgtProvider);

      for (IAgtBagDef vAgtBagDef : fAgtBagDefs) {
        vAgtBagDef.initAgtBags(pSrc, pSrcElement, vContext, vAgtProvider);
      }
      return vContext;
    }
  }

  @Override
  public IContext createKdoContext(IMaterial pMaterial, IDialog pCallerDialog) throws Exception, ScSecurityError {
    ISrcNode vSrc = pMaterial.getRoot().getSrcNode();
    IContext vFromCtx = getParentContext(vSrc, pCallerDialog);
    if (!fIsKdoGen) {
      return createContext(vSrc, (Element) pMaterial.getNode(), pCallerDialog);
    } else {
      return new KdoGenContext(vFromCtx, pMaterial, fClassLoader);
    }
  }

  /**
   * Starts from the caller dialog's context, or from a new Context bound to the workspace
   * repository's universe when there is no caller. When a permission code is set it must exist,
   * else ScException is thrown; it is checked against the source through the workspace, or against
   * the context's universe when the source has no workspace.
   */
  protected IContext getParentContext(ISrcNode pSrc, IDialog pCallerDialog) throws Exception, ScSecurityError {
    IHWorkspace vWsp = pSrc.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
    IContext vFromCtx;
    if (pCallerDialog != null) {
      vFromCtx = pCallerDialog.getContext();
    } else {
      vFromCtx = new Context();
      if (vWsp != null) {
        ((Context) vFromCtx).setUniverse(vWsp.hGetRepository().getUniverse());
      }
    }
    // Check permission
    if (getGeneratorPerm() != null) {
      if (vWsp != null) {
        IPermission vPerm = vWsp.getPermissionMgr().getIfExist(getGeneratorPerm());
        if (vPerm == null) {
          throw new ScException("Unknown permission : " + getGeneratorPerm());
        }
        vWsp.checkPermission(vPerm, pSrc);
      } else {
        IPermission vPerm = vFromCtx.getUniverse().getPermissionMgr().getIfExist(getGeneratorPerm());
        if (vPerm == null) {
          throw new ScException("Unknown permission : " + getGeneratorPerm());
        }
        vFromCtx.getUniverse().checkPermission(vPerm);
      }
    }
    return vFromCtx;
  }

  @Override
  public Boolean isSharedGen() {
    return fSharedGen;
  }

  @Override
  public void wLinkModules() {
    if (fCodeModule.startsWith(MODULE_CODE_PREFIX)) {
      fGeneratorCode = fCodeModule.substring(MODULE_CODE_PREFIX.length());
    } else {
      // A code without the prefix is reported as a compile problem and leaves the generator code
      // null.
      fType.addCompilProblem(
          new ItemProblem(
              IItemProblem.EItemProblemType.ERROR,
              "system.gen.codeerror",
              "La code du module '" + hGetCodeModule() + "' est incorrect il doit commender par '" + MODULE_CODE_PREFIX + "' .",
              null));
    }

    if (fContextCode == null) {
      fContextCode = fGeneratorCode;
    }

    // The keyed loader comes from the workspace type's class loader manager; this class's own
    // loader is used when no key is set or the key finds nothing.
    if (fClassLoaderKey != null) {
      fClassLoader = ((IResMgrHolder) fType.getWorkspace().getWspType()).getResMgr().getClassLoaderMgr().getClassLoader(fClassLoaderKey);
    }
    if (fClassLoader == null) {
      fClassLoader = ModuleGen.class.getClassLoader();
    }
    if (fClassGenerator != null && fClassGenerator.length() > 0) {
      try {
        // Loads and initialises the class; any failure, linkage errors included, becomes a compile
        // problem and leaves fClassGen null, which then falls back to WebGenerator below.
        fClassGen = (Class<? extends IGen>) Class.forName(fClassGenerator, true, fClassLoader);
      } catch (Throwable e) {
        fType.addCompilProblem(
            new ItemProblem(
                IItemProblem.EItemProblemType.ERROR,
                "system.gen.generatornotfound",
                "La classe g\u00e9n\u00e9rateur '" + fClassGenerator + "' d\u00e9finie dans le module '" + hGetCodeModule() + "' est introuvable.",
                LogMgr.getMessage(e)));
      }
      // A loaded class that does not implement IGen is reported as a compile problem.
      if (fClassGen != null && !(IGen.class.isAssignableFrom(fClassGen))) {
        fType.addCompilProblem(
            new ItemProblem(
                IItemProblem.EItemProblemType.ERROR,
                "system.gen.classerror",
                "La classe '" + fClassGenerator + "' d\u00e9finie dans le module '" + hGetCodeModule() + "' n'est pas de type g\u00e9n\u00e9rateur.",
                null));
      }
    }
    if (fClassGen == null) {
      fClassGen = WebGenerator.class;
    }
    // This flag selects the KDO branch in every context factory of the class.
    fIsKdoGen = IKdoGen.class.isAssignableFrom(fClassGen);

    // Registration is what lets freeMemory trim the pool; wRemove undoes it.
    MemoryMgr.registerMemoryOwner(this);
  }

  @Override
  public void wRemove() {
    MemoryMgr.unregisterMemoryOwner(this);
  }

  @Override
  public long freeMemory(int pPriority) throws Exception {
    long vResult = 0l;
    int vNbMax = 10 - pPriority;
    synchronized (fPoolGenerators) {
      for (int i = fPoolGenerators.size() - 1; i >= vNbMax; i--) {
        fPoolGenerators.remove(i);
        vResult += 200000l;
      }
    }
    return vResult;
  }

  // *************************************
  // Imports pour adapter l'ensemble au format SGN
  // *************************************
  public void xSetContextCode(String pContextCode) {
    // Read by wLinkModules; when left null it becomes the generator code.
    fContextCode = pContextCode;
  }

  public void xSetClassGenerator(String pClassGenerator, String pPerm) {
    // The permission code is stored with the class and enforced by getParentContext for every
    // context created.
    fClassGenerator = pClassGenerator;
    fGenPerm = pPerm;
  }

  public void xSetSkinClass(String pSkinClass) {
    fGeneratorSkinClass = pSkinClass;
  }

  public void xSetPublishFiles(String pPublishFiles) {
    // URI looked up in the type's workspace each time popGenerator creates a new instance.
    fPublishFiles = pPublishFiles;
  }

  public void xAddAgtBagDef(IAgtBagDef pAgtBagDef) {
    // Definitions run in the order added, each time a non-KDO context is built.
    fAgtBagDefs.add(pAgtBagDef);
  }
}
