/*
 * Describes a scenario under construction: the service, the new and old scenarios, the workspace,
 * stage flags, the fatal error and the lists of messages, queries, handlers and steps. It is
 * finished once it has a fatal error or is aborted, or once it is past the interactive stage with
 * no final steps.
 */
package eu.velvevo.wsp.service.scenario

import com.velvevo.m.bdp.item.IHWorkspace
import eu.velvevo.commons.log.ILogMsg

interface IBuildingScenario {
  val svc: SvcScenario
  val newScenario: MutableScenario
  val oldScenario: IFrozenScenario
  val wsp: IHWorkspace
  val withUi: Boolean
  val isInInteractiveStage: Boolean
  val isBeforeCommit: Boolean
  val isAborted: Boolean
  fun stopWithFatalError(error: ILogMsg?, errorForUser: ((HtmlJsonSerial) -> Unit)? = null)

  //calc
  fun isFinished() = fatalError !== null || isAborted || !isInInteractiveStage && finalSteps.isEmpty()

  //tech
  val mvcc : Int

  //error handling
  val fatalError : ILogMsg?
  val fatalErrorUserMsg : ((HtmlJsonSerial) -> Unit)?

  //User messages
  val msgsForUser : ScenarioList<IScenarioUserMsg>

  //User round-trip queries
  val userQueries : ScenarioList<IScenarioQueryUser>
  val responseUserHandlers : ScenarioList<IScenarioRespUserHandler>
  /**
   * Adding the exchange to both lists lets it ask the user and also handle the reply.
   */
  fun addUserExchange(exchange: IScenarioExchangeUser) {
    userQueries.add(exchange)
    responseUserHandlers.add(exchange)
  }
  /**
   * Reuses the first query of class c; otherwise it builds one with the no-argument constructor
   * and registers it in both lists.
   */
  fun <T: IScenarioExchangeUser> addUserExchangeOnceByType(c: Class<T>): T = userQueries.firstOrNull { c.isInstance(it) } as T? ?: c.getConstructor().newInstance().apply {
    userQueries.add(this)
    responseUserHandlers.add(this)
  }

  //Steps in the future
  val nextSteps: ScenarioList<IScenarioStep>
  val finalSteps: ScenarioList<IScenarioStep>

  fun buildScenario()
  fun setResponseUser(resp: Map<String,Any?>?, clientMvcc: Int)
}
