/*
 * Keeps the current frozen scenario and rebuilds it from the deployed or draft workspace of a
 * repository. initAndLinkSvcs resolves the repository and optional websocket exec frame and seeds
 * a StartServerScenario from states persisted as JSON, and startSvc schedules a first build after
 * sibling universes are initialized. buildScenario, setUserResponse and abort synchronize on the
 * service and share currentBuilding, with an mvcc check against mvccCounter filtering stale
 * clients. commitNewScenario persists states, publishes a draft, swaps currentScenario, notifies
 * listeners and broadcasts to websocket clients. The workspace helpers find, restore, migrate or
 * create workspaces and expect the service lock to be held.
 */
package eu.velvevo.wsp.service.scenario

import com.velvevo.m.bdp.item.IHWorkspace
import eu.velvevo.commons.log.ILogMsg
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.log.LogMsg
import eu.velvevo.commons.syntax.json.JsonParser
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.user.ThreadUser
import eu.velvevo.commons.util.collections.SecuredBag
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.core.dialog.Context
import eu.velvevo.core.execframe.websocket.IExecFrameWsServer
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.SvcBase
import eu.velvevo.core.service.scenario.IScenarioListener
import eu.velvevo.core.service.scenario.ISvcScenario
import eu.velvevo.core.universe.IUniverse
import eu.velvevo.wsp.pack.IWspTypeDef
import eu.velvevo.wsp.provider.ITrashedWspAdapter
import eu.velvevo.wsp.provider.IWspDefinition
import eu.velvevo.wsp.repos.IRepository
import eu.velvevo.wsp.repos.IRepositoryHandler
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst
import eu.velvevo.wsp.repos.wsptype.WspTypeInst
import eu.velvevo.wsp.service.drf.SvcDrfDialog
import eu.velvevo.wsp.service.importer.SvcImportDialog
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.exists
import kotlin.io.path.name
import kotlin.io.path.readText

open class SvcScenario : SvcBase(), ISvcScenario {

  /**
   * Looked up in initAndLinkSvcs; the service must be an IRepositoryHandler or initialization
   * throws.
   */
  var reposSvcCd = "repos"

  /**
   * When null, wsExecFrame stays null and commits broadcast nothing.
   */
  var wsExecFrameCd: String? = null
  protected var wsExecFrame: IExecFrameWsServer? = null


  /** Path where the scenario persist states are stored */
  lateinit var persistStatesPath: Path

  // ---------  Wsp type -----------

  /** Key of the workspace type */
  lateinit var wspTypeKey: String

  /** Deployed workspace title */
  var titleWsp = "Configuration"
  /** Draft title */
  var titleDrfWsp = "Edition"
  /** Alias of the deployed workspace*/
  var aliasWspCd = "_scenario"
    set(value) {
      // Keeps the draft alias derived, so setting "_cfg" makes aliasDrfWspCd "_cfg_drf"; setting
      // aliasDrfWspCd afterwards overrides this.
      field = value
      aliasDrfWspCd = "${value}_drf"
    }
  /** Alias of the draft workspace*/
  var aliasDrfWspCd = "_scenario_drf"
  /** Initial content of the deployed workspace (to create the Wsp - NOT the draft) */
  var initWspContent: Path? = null
  /** Src root item uri of the workspace */
  var wspRootItemUri = "/~conf/wspRootItem.xml"

  lateinit var startDoer: String
  /** The account used to build the scenario at startup */
  var account: String? = null

  override fun newDialog(): ISvcDialog = SvcScenarioDialog(this)

  /**
   * Assigned in initAndLinkSvcs; reading it earlier throws because it is lateinit.
   */
  lateinit var repos: IRepository
    protected set

  override val listeners = SecuredBag<IScenarioListener>()


  override fun initAndLinkSvcs() {
    super.initAndLinkSvcs()
    // The safe cast turns a missing service and a service of another type into the same exception.
    repos = (universe.getService(reposSvcCd) as? IRepositoryHandler)?.repository ?: throw Exception("Repository in svc '$reposSvcCd' not found")
    wsExecFrameCd?.let {
      this.wsExecFrame = universe.getExecFrame(it) as? IExecFrameWsServer
    }
    // A missing file, a read or parse failure, or JSON that is not an object all yield an empty
    // map, so a bad state file only logs a warning.
    var persistStates = try {
      if (persistStatesPath.exists()) {
        JsonParser().parseValue(persistStatesPath.readText()) as? Map<*, *> ?: emptyMap<Any?, Any?>()
      } else {
        emptyMap<Any?, Any?>()
      }
    } catch (e: Exception) {
      LogMgr.publishException(e, "Reading ${persistStatesPath.name} failed in universe ${universe.universeCode}", ILogMsg.LogType.Warning)
      emptyMap<Any?, Any?>()
    }
    // Unchecked cast: the keys of the parsed object are taken to be strings.
    currentScenario = StartServerScenario(persistStates as Map<String, Any?>)
  }

  override fun startSvc(pNextSteps: List<IService.ISvcCycleChainedStep>?) {
    super.startSvc(pNextSteps)
    // Start the scenario building once the sibling universes are initialized
    (universe as IUniverse.IUniverseInternal).addUniverseEventListener("afterSiblingUniversesInited") { _, _, u, _ -> u.wrapThreadSession({ buildScenario(false, false) }, account).run() }
  }

  /**
   * Set in initAndLinkSvcs and replaced only by commitNewScenario.
   */
  override lateinit var currentScenario: IFrozenScenario
    protected set

  /**
   * Compared with a building dialog's mvcc; a dialog whose mvcc differs from the counter is
   * treated as stale and ignored.
   */
  val mvccCounter = AtomicInteger(1)

  /**
   * At most one build is tracked; it is cleared when the build finishes, fails or is aborted.
   */
  var currentBuilding: BuildingScenario? = null

  /**
   * A new build replaces any unfinished one without checking it. After an exception the dialog is
   * still returned, stopped with a fatal error.
   */
  fun buildScenario(fromWspDraft: Boolean, withUi: Boolean): BuildingScenario = synchronized(this) {
    BuildingScenario(this, currentScenario, if (fromWspDraft) getDrfWsp() else getWsp(), withUi).also { bDialog ->
      try {
        currentBuilding = bDialog
        bDialog.buildScenario()
        if (bDialog.isFinished()) {
          currentBuilding = null
        }
      } catch (e: Throwable) {
        currentBuilding = null
        val msg = LogMsg(LogMgr.getMessage(e))
        bDialog.stopWithFatalError(msg)
        LogMgr.publishMessage(msg)
      }
    }
  }

  fun setUserResponse(resp: Map<String, Any?>?, clientMvcc: Int): BuildingScenario? = synchronized(this) {
    currentBuilding?.let { bDialog ->
      if (bDialog.mvcc == clientMvcc && bDialog.mvcc == mvccCounter.get()) {
        try {
          bDialog.setResponseUser(resp, clientMvcc)
          if (bDialog.isFinished()) {
            currentBuilding = null
          }
        } catch (e: Throwable) {
          currentBuilding = null
          val msg = LogMsg(LogMgr.getMessage(e))
          bDialog.stopWithFatalError(msg)
          LogMgr.publishMessage(msg)
        }
        bDialog
      } else {
        null
      }
    }
  }

  /**
   * Only drops the reference when the mvcc matches; the dialog itself is not stopped here.
   */
  fun abort(clientMvcc: Int) {
    synchronized(this) {
      currentBuilding?.let { bDialog ->
        if (bDialog.mvcc == clientMvcc && bDialog.mvcc == mvccCounter.get()) {
          currentBuilding = null
        }
      }
    }
  }

  fun commitNewScenario(bDialog: BuildingScenario) {
    // Callers must hold the service lock. The assert only runs with assertions enabled.
    assert(Thread.holdsLock(this))
    if (bDialog.mvcc != mvccCounter.get()) {
      throw ScException("Concurrent commit Scenario.")
    }
    // The state file is written before the draft is published and the scenario swapped, so a later
    // failure leaves the file with the new states.
    Files.newOutputStream(persistStatesPath).writer().use { w ->
      JsonSerial(w).obj(bDialog.newScenario.persistStates)
    }
    // An identity check: a build from the draft workspace commits the draft's root into the
    // deployed workspace.
    if (bDialog.wsp !== getWsp()) {
      // SI Le wsp qu'on vient de valider n'est pas le wsp de déploiement, on le publie.
      SvcDrfDialog.commitDraft(bDialog.wsp.findNodeByUri(""), null)
    }
    currentScenario = bDialog.newScenario
    bDialog.isBeforeCommit = false
    listeners.asFrozenList().forEach { lst -> lst.afterScenarioChange(bDialog.newScenario, bDialog.oldScenario) }
    // Everything OK --> Broadcast the scenario to all UI execFrame clients
    wsExecFrame?.also { wsEf ->
      val msgr = StringBuilder()
      // The message is built once and sent to each client; a failing client is logged so the
      // others still receive it.
      JsonSerial(msgr).obj {
        wsEf.initMsg(this as JsonSerial, svcCode)
      }
      wsEf.clIdMap?.values?.forEach { client ->
        try {
          client.sendMsg(msgr)
        } catch (e: Exception) {
          LogMgr.publishException(e)
        }
      }
    }
  }

  // ---------  Wsp access  -----------

  protected fun getWsp(): IHWorkspace {
    return checkWsp(aliasWspCd) ?: createWsp()
  }

  protected fun getDrfWsp(): IHWorkspace {
    // getWsp runs first so the deployed workspace exists to reference; creating it also creates
    // the draft, which is then taken as is.
    return checkWsp(aliasDrfWspCd) ?: let {
      val wspDef = getWsp().wspDefinition
      // Checked again because getWsp may have just created the draft through createWsp.
      checkWsp(aliasDrfWspCd) ?: repos.getWsp(createWspDrf(wspDef).wspCode, true)
    }
  }

  protected fun checkWsp(alias: String): IHWorkspace? {
    assert(Thread.holdsLock(this))
    // A workspace already loaded is returned as is, without type, trash or migration checks.
    repos.getWsp(alias, false)?.also { return it }
    val wspDef = repos.wspProvider.getWspDefinition(alias) ?: return null
    // A definition under this alias with another type key is switched to the configured type.
    if (wspDef.wspType.key != wspTypeKey) {
      wspDef.updateWspType(getWspTypeInst())
    }
    // A negative content status is treated as trashed and restored when the provider offers
    // ITrashedWspAdapter.
    if( wspDef.getSrcRootContent().getContentStatus() < 0) {
      repos.wspProvider.getAdapted(ITrashedWspAdapter::class.java)?.restoreWsp(wspDef.wspCode)
    }
    val wsp = repos.getWspHandler(wspDef.wspCode, true).wspWaitMigr
    // Migration runs only when the handler reports it is needed, so the caller gets a workspace of
    // the current type.
    if (wsp?.wspHandler?.isMigrationNeeded == true) {
      wsp.wspHandler.newWspTypeUpdater(null).migrateAndSwitchToNewWspType(null, true)
    }
    return wsp
  }

  protected fun createWsp(): IHWorkspace {
    (currentScenario as? StartServerScenario)?.isCreatingServer = true
    val wspDef = repos.wspProvider.createWsp(HashMap<String, Any>().apply {
      put("title", titleWsp)
      put("alias", aliasWspCd)
    }, getWspTypeInst())
    val wsp = repos.getWsp(wspDef.wspCode, true)
    // The initial content is imported into the deployed workspace's root; the draft created
    // afterwards gets none of it directly.
    if (initWspContent != null) {
      val dialog = universe.getService("import").newDialog() as SvcImportDialog
      dialog.context = Context(). apply {
        universe = this@SvcScenario.universe
        contextUser = ThreadUser.getUser()
      }
      dialog.paramWspTarget = wspDef.wspCode
      dialog.paramRefUriTarget = ""
      dialog.paramStream = FileInputStream(initWspContent!!.toFile())
      dialog.executeImport()
    }
    getDrfWsp() // create the draft wsp
    return wsp
  }

  protected fun createWspDrf(wspRef: IWspDefinition): IWspDefinition {
    return repos.wspProvider.createWsp(HashMap<String, Any>().apply {
      put("wspRef", wspRef.wspCode)
      put("draftTitle", titleDrfWsp)
      put("alias", aliasDrfWspCd)
    }, getWspTypeInst())
  }

  protected fun getWspType(): IWspTypeDef {
    // Throws when the pack holding the workspace type is not deployed, which stops both creation
    // and retyping.
    return repos.packMgr.findWspTypeDef(wspTypeKey, null, null, null, false)
           ?: throw Exception("Pack  '$wspTypeKey' for scenarist svc not found")
  }

  protected fun getWspTypeInst(): IWspTypeInst = WspTypeInst(getWspType(), null)

  companion object {
    const val KEY_mvcc = "mvcc"
  }

}
