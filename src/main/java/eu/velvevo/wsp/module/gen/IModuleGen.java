/*
 * Declares a workspace module that exposes a generator: its code, title, permission and skins, a
 * pop and free pair that hands out generator instances and takes them back, and factories that
 * build the context a generator runs in from an item, a source element or a material.
 */
package eu.velvevo.wsp.module.gen;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.gen.IGen;
import eu.velvevo.gen.IGenDynamic;
import eu.velvevo.gen.IGenStatic;
import eu.velvevo.kdo.material.IMaterial;
import eu.velvevo.wsp.item.IItemDef;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Module de définition d'un generator dans le space
 */
public interface IModuleGen extends ISgnModule {

  /**
   * Required start of the module code; the part after it becomes the generator code, so "gen_web"
   * yields "web".
   */
  public static final String MODULE_CODE_PREFIX = "gen_";

  public String getGeneratorCode();

  public String getGeneratorTitle();

  public String getGeneratorPerm();

  public Collection<ISkin> getSkins(IHWorkspace pWsp);

  public IGenStatic popStaticGenerator(IHWorkspace pWsp) throws Exception;

  public IGenDynamic popDynamicGenerator(IHWorkspace pWsp) throws Exception;

  /**
   * Takes back a generator obtained from one of the pop methods so the same instance can be handed
   * out again.
   */
  public void freeGenerator(IGen pGenerator);

  public IContext createContext(IItemDef pItemContent, String pIdSubItem, IDialog pCallerDialog) throws Exception, ScSecurityError;

  public IContext createContext(ISrcNode pSrc, Element pSrcElement, IDialog pCallerDialog) throws Exception, ScSecurityError;

  public IContext createKdoContext(IMaterial pMaterial, IDialog pCallerDialog) throws Exception, ScSecurityError;

  public Boolean isSharedGen();
}
