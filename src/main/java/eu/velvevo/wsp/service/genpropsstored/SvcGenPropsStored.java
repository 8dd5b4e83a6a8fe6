/*
 * Stores generated-property files on disk, in one folder per workspace under a configured root.
 * Inside that folder, each source node gets its own subfolder and each code-generation stack is
 * one file within it. saveGenProps and the deletion handler both lock this service, so a write
 * never interleaves with removing a workspace folder. The deletion handler is registered as a
 * workspace-definition listener in startSvc.
 */
package eu.velvevo.wsp.service.genpropsstored;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.provider.ITrashedWspAdapter;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.service.SvcWspBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SvcGenPropsStored extends SvcWspBase implements IWspDefListener {

  /**
   * Base directory for all workspaces; setRootGenProps must set it before startSvc, which throws
   * otherwise.
   */
  protected Path fRootGenProps;

  /**
   * Set in startSvc, and decides which delete event type triggers folder cleanup.
   */
  protected boolean fHasWspTrash;

  /**
   * The path is the root, then the workspace code, then the node's id value or its srcUri minus
   * the first character, then the stack. For example, srcUri "/a/b.x" with stack "s" gives
   * root/wsp/a/b.x/s.
   */
  public Path getGenPropsPath(@NotNull IHWorkspace pWsp, @NotNull ISrcNode pRootGen, @NotNull String pCodeGenStack) {
    Path vPath = fRootGenProps.resolve(pWsp.hGetCodeWorkspace());
    String vId = SrcFeatureIds.getSrcId(pRootGen);
    // Node avec id : élements dans le RootGenProps/id
    if (vId != null) {
      vPath = vPath.resolve(SrcFeatureIds.extractIdValueFromSrcId(vId));
    } else { // Node sans id : élements dans le RootGenProps/srcUri
      vPath = vPath.resolve(pRootGen.getSrcUri().substring(1));
    }
    return vPath.resolve(checkFragmentPath(pCodeGenStack));
  }

  /**
   * Parent folders are created on demand and any existing file is overwritten. Every exception is
   * rethrown wrapped in a TunneledException.
   */
  public synchronized void saveGenProps(@NotNull IHWorkspace pWsp, @NotNull ISrcNode pRootGen, @NotNull String pCodeGenStack, @NotNull InputStream pIn) {
    try {
      Path vPath = getGenPropsPath(pWsp, pRootGen, pCodeGenStack);
      Files.createDirectories(vPath.getParent());
      try (OutputStream vOut = Files.newOutputStream(vPath)) {
        StreamUtils.write(pIn, vOut);
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * The stack must stay a single file name, so any ".." or "/" throws a SecurityException; even
   * "a..b" is rejected.
   */
  protected String checkFragmentPath(@NotNull String pCodeGenStack) {
    if (pCodeGenStack.contains("..") || pCodeGenStack.indexOf('/') >= 0) {
      throw new SecurityException("Forbidden CodeGenstack: " + pCodeGenStack);
    }
    return pCodeGenStack;
  }


  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    super.startSvc(pNextSteps);
    if (fRootGenProps == null) {
      throw new ScException("RootGenProps not inited");
    }
    IWspProvider vWspProv = getRepository(null).getWspProvider();
    // Registered at order 1 so onWspDefEvent receives workspace deletions.
    vWspProv.addWspDefListener(this, 1);
    fHasWspTrash = vWspProv.getAdapted(ITrashedWspAdapter.class) != null;

  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcGenPropsStoredDialog(this);
  }

  @Override
  public void onWspDefEvent(WspDefEvent pEvent, int pOrder) {
    // Si suppression d'un wsp, supprime le dossier sous jacent.
    if (pEvent.getEventType() == (fHasWspTrash ? WspDefEvent.TYPE_permanentlyDeleted : WspDefEvent.TYPE_DELETED)) {
      synchronized (this) {
        // Removes the whole workspace folder, covering every node and stack saved for it.
        Path vTarget = fRootGenProps.resolve(pEvent.getWspDefinition().getWspCode());
        if (Files.exists(vTarget)) {
          PathUtils.deletePath(vTarget, false);
        }
      }
    }
  }

  public void setRootGenProps(Path pRootGenProps) {
    this.fRootGenProps = pRootGenProps;
  }

}
