/*
 * Holds what a pack descriptor declares (code, version, title, resources with their place,
 * workspace type and option definitions, class loader definitions) together with the pack's
 * install status and its most serious error. PackContentHandler fills the protected fields
 * directly while parsing, and the getters and list methods read them afterwards. closePack
 * releases the zip file system set by setJarFs.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.util.collections.ListFilterBase;
import eu.velvevo.commons.util.path.SharedFs;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.res.IRes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A pack: what its descriptor (packdesc.xml) declares, and its install state.
 */
public class Pack implements IPack {
  protected final String fId;
  protected final PackMgr fPackMgr;
  /**
   * Status and error are volatile so that a change made on one thread is seen by readers on
   * another.
   */
  protected volatile InstallStatus fInstallStatus;
  protected volatile ErrorPack fError = ErrorPack.noError;
  protected long fInstallDate;
  protected SharedFs fJarFs;

  protected String fCode;
  /**
   * Stays UNDEFINED_VERSION when the descriptor's pack element has no version attribute.
   */
  protected ScVersion fVersion = ScVersion.UNDEFINED_VERSION;
  protected String fTitle;
  /** The resources and their place in the pack. */
  protected final Map<IRes, String> fSourceUrlRes = new LinkedHashMap<>();
  protected final List<IWspTypeDef> fWspTypeDefs = new ArrayList<>();
  protected final List<JavaClassLoaderDef> fJavaClassLoaders = new ArrayList<>();

  public Pack(String pId, PackMgr pPackMgr, InstallStatus pInstallStatus) {
    fId = pId;
    fPackMgr = pPackMgr;
    fInstallStatus = pInstallStatus;
  }

  @Override
  public String getIdPack() {
    return fId;
  }

  @Override
  public String getCodePack() {
    return fCode;
  }

  public ScVersion getVersion() {
    return fVersion;
  }

  public String getTitle() {
    return fTitle;
  }

  public long getInstallDate() {
    return fInstallDate;
  }

  public void setInstallDate(long pInstallDate) {
    fInstallDate = pInstallDate;
  }

  @Override
  public InstallStatus getInstallStatus() {
    return fInstallStatus;
  }

  public void setInstallStatus(InstallStatus pInstallStatus) {
    fInstallStatus = pInstallStatus;
  }

  @Override
  public ErrorPack getError() {
    return fError;
  }

  /**
   * Keeps the most serious error, since ErrorPack is ordered from least to most serious: with
   * malformedPack recorded, passing unknownError leaves malformedPack. Synchronized so the compare
   * and the set happen together.
   */
  public synchronized void setErrorIfHigher(ErrorPack pError) {
    if (pError.ordinal() > fError.ordinal()) fError = pError;
  }

  /** The zip file system the resources are read from, kept open while the pack is. */
  public void setJarFs(SharedFs pJarFs) {
    fJarFs = pJarFs;
  }

  @Override
  public Iterable<IRes> listRes(ListFilterBase<IRes> pFilter) {
    // Returns a copy, in the order the resources were declared (the map is a LinkedHashMap), so
    // neither the filter nor the caller can change the pack's map.
    List<IRes> vList = new ArrayList<>(fSourceUrlRes.keySet());
    if (pFilter != null) vList.forEach(pFilter::add);
    return vList;
  }

  @Override
  public Iterable<IWspTypeDef> listWspTypeDef(ListFilterBase<IWspTypeDef> pFilter) {
    List<IWspTypeDef> vList = new ArrayList<>(fWspTypeDefs);
    if (pFilter != null) vList.forEach(pFilter::add);
    return vList;
  }

  public List<JavaClassLoaderDef> getJavaClassLoaders() {
    return fJavaClassLoaders;
  }

  /** Same definition: same code and version. */
  public boolean isDefEquals(Pack pOther) {
    // A pack with a null code never matches, not even another pack with a null code; the pack ids
    // are not compared.
    return fCode != null && fCode.equals(pOther.fCode) && Objects.equals(fVersion, pOther.fVersion);
  }

  public void closePack() {
    // The null check and the reset make a second closePack do nothing.
    if (fJarFs != null) {
      fJarFs.close();
      fJarFs = null;
    }
  }
}
