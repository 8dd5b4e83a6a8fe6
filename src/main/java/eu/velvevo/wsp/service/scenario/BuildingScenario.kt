/*
 * Builds a new scenario by running queued steps in two stages. The interactive stage runs
 * nextSteps and the final stage runs finalSteps. When steps raise user queries and withUi is set,
 * building pauses until setResponseUser answers them. Both public entry points lock the instance
 * before advancing, and advanceBuild asserts that lock. mvcc takes a fresh value from the
 * service-wide counter at each pause and each response.
 */
package eu.velvevo.wsp.service.scenario

import com.velvevo.m.bdp.item.IHWorkspace
import eu.velvevo.commons.log.ILogMsg

open class BuildingScenario(
  override val svc: SvcScenario,
  override val oldScenario: IFrozenScenario,
  override val wsp: IHWorkspace,
  override val withUi: Boolean
): IBuildingScenario {
  override val newScenario = MutableScenario()
  override var isInInteractiveStage = true
    protected set
  /** A boolean to perform some operations only before we commit the new scenario */
  override var isBeforeCommit = true
  override val msgsForUser = ScenarioList<IScenarioUserMsg>()
  override var isAborted = false
  override val userQueries = ScenarioList<IScenarioQueryUser>()
  override var responseUserHandlers = ScenarioList<IScenarioRespUserHandler>()
  override var fatalError: ILogMsg? = null
  override var fatalErrorUserMsg: ((HtmlJsonSerial) -> Unit)? = null
  override val nextSteps = ScenarioList<IScenarioStep>()
  override val finalSteps = ScenarioList<IScenarioStep>()
  override var mvcc = svc.mvccCounter.incrementAndGet()
    protected set

  init {
    // Commit sits in the final stage, so it runs only after every interactive step has finished
    // and no queries remain.
    nextSteps.add(GenerateScenarioStep())
    finalSteps.add(CommitScenarioStep())
  }

  val currentStep: IScenarioStep?
    get() = (if(isInInteractiveStage) nextSteps else finalSteps).firstOrNull()

  override fun buildScenario() {
    synchronized(this) {
      advanceBuild()
    }
  }

  override fun setResponseUser(resp: Map<String, Any?>?, clientMvcc: Int) {
    synchronized(this) {
      mvcc = svc.mvccCounter.incrementAndGet()
      userQueries.clear()
      // The handlers are swapped out before they are called, so any handler a callback registers
      // waits for the next response.
      val handlers = responseUserHandlers
      responseUserHandlers = ScenarioList()
      handlers.forEach { it.onUserResponse(this, resp) }
      advanceBuild()
    }
  }

  protected fun advanceBuild() {
    assert(Thread.holdsLock(this))
    var step: IScenarioStep? = currentStep
    while(true) {
      if(step != null) {
        // A step is removed only after its build returns. On a fatal error it stays at the head
        // and building stops.
        step.build(this)
        if(fatalError != null) return
        (if(isInInteractiveStage) nextSteps else finalSteps).remove(step)
        step = currentStep
        continue
      }
      // All steps of the current stage are done: handle pending user queries
      if(userQueries.isNotEmpty()) {
        // With a UI, building pauses here, and setResponseUser resumes it under a new mvcc.
        if(withUi) {
          mvcc = svc.mvccCounter.incrementAndGet()
          return
        }
        // Answered once: the queries and their handlers are dropped, as setResponseUser does.
        userQueries.clear()
        val handlers = responseUserHandlers
        responseUserHandlers = ScenarioList()
        // Without a UI, every handler receives an empty response map.
        handlers.forEach { it.onUserResponse(this, emptyMap()) }
        step = currentStep
        if(step != null) continue
      }
      // Once the interactive stage is empty, the loop switches to the final stage. For example,
      // with no queries, the loop moves on to CommitScenarioStep, builds it, finds no steps left
      // and returns.
      if(isInInteractiveStage) {
        isInInteractiveStage = false
        step = currentStep
      }
      if(step == null) return
    }
  }

  /**
   * This only records the error. advanceBuild checks fatalError after each step and returns.
   */
  override fun stopWithFatalError(error: ILogMsg?, errorForUser: ((HtmlJsonSerial) -> Unit)?) {
    fatalError = error
    fatalErrorUserMsg = errorForUser
  }

}
