package com.velvevo.m.bdp.item;

import com.velvevo.src.ISrcNode;

import eu.velvevo.core.extpoints.ExtPoints;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;

/**
 * A workspace over the definition given by the provider of its repository. Its ext points
 * inherit those of the repository.
 */
public class HWorkspace implements IHWorkspace {
  protected final IRepository fRepository;
  protected final IWspDefinition fWspDef;
  protected final ExtPoints fExtPoints;

  public HWorkspace(IRepository pRepository, IWspDefinition pWspDef) {
    fRepository = pRepository;
    fWspDef = pWspDef;
    fExtPoints = new ExtPoints(pRepository.getExtPoints());
  }

  @Override
  public String hGetCodeWorkspace() {
    return fWspDef.getWspCode();
  }

  @Override
  public IRepository hGetRepository() {
    return fRepository;
  }

  @Override
  public IWspDefinition getWspDefinition() {
    return fWspDef;
  }

  @Override
  public IWspTypeInst getWspType() {
    return fWspDef.getWspType();
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    return fWspDef.getSrcRootContent().findNodeByUri(pUri);
  }

  @Override
  public ExtPoints getExtPoints() {
    return fExtPoints;
  }
}
