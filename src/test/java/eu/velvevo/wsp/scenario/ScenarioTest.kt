/*
 * Runs the scenario service end to end on one server that start builds in a temp folder. PER_CLASS
 * lets the Kotlin @BeforeAll and @AfterAll be instance methods. The folder gets a pack zip
 * declaring the workspace type scn, an init.scar zip holding root.xml, and a universe with repos,
 * import, scenario and a nested universe front whose scenario service targets scn. call sends
 * Basic-auth requests, as ann by default. mvcc reads the version from an answer, which is sent
 * back as mvccResp with SetUserResponse or Abort. The tests share the server and states.json.
 */
package eu.velvevo.wsp.scenario

import eu.velvevo.commons.initapp.ScServer
import eu.velvevo.wsp.service.scenario.SvcScenario
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The scenario service through the started server, on a workspace created from initContent at start whose
 * root item is a guide of the example model (start doer ExScenarioStart); also through the proxy of a sibling universe.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ScenarioTest {
  lateinit var dir: Path
  lateinit var server: ScServer
  val client: HttpClient = HttpClient.newHttpClient()

  /**
   * Entries alternate name and content. use closes the zip before toByteArray, so the archive is
   * complete. For example, zip("a","x") gives one entry a holding x.
   */
  fun zip(vararg entries: String): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { z -> for (i in entries.indices step 2) { z.putNextEntry(ZipEntry(entries[i])); z.write(entries[i + 1].toByteArray()) } }
  }.toByteArray()

  @BeforeAll
  fun start() {
    dir = Files.createTempDirectory("scenariotest")
    Files.createDirectories(dir.resolve("packs/scn"))
    // The pack folder sits under packs/, the folder of the packs service configured below.
    Files.write(dir.resolve("packs/scn/pack.wsppack"), zip("packdesc.xml", "<pack code='scnPack' version='1.0.0'><wspType key='scn' version='1.0.0' lang='en' title='Scenario'/></pack>"))
    Files.write(dir.resolve("init.scar"), zip("root.xml", "<sc:item xmlns:sc='urn:velvevo:kdo' xmlns:ex='urn:velvevo:kdo:example'><ex:guide/></sc:item>"))
    // ann holds the role deployer, with DeployScenario and GetData. Scenario stores states in
    // states.json, creates its workspace of type scn from init.scar and runs the start doer as
    // ann. The universe front declares only bob.
    Files.writeString(dir.resolve("universe.xml"), """<universe code='scn' port='0'>
      <role code='deployer' perms='SvcScenario.DeployScenario SvcScenario.GetData'/><user account='ann' password='ann' roles='deployer'/>
      <execFrame class='eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServlet' code='http' publicRootUrl='http://localhost' servletMapping='/s'/>
      <execFrame class='eu.velvevo.core.execframe.websocket.ExecFrameWebSocket' code='ws' publicRootUrl='http://localhost/' publicServicePath='/s' servletMapping='/ws'>
        <origin value='http://localhost'/><authConnector class='eu.velvevo.core.execframe.websocket.AuthConnectorWsBasic'/></execFrame>
      <service loader='eu.velvevo.wsp.pack.impl.SvcPackMgrLoader' code='packs' folder='packs'/>
      <service loader='eu.velvevo.wsp.repos.SvcRepositoryLoader' code='repos' packsSvc='packs'><fsWspProvider folder='wsp'/>
        <wspType key='scn'><wspSvc loader='eu.velvevo.wsp.wspsvc.gen.WspSvcGenLoader' code='gen' materialLoader='eu.velvevo.kdo.example.ExGuide'/></wspType></service>
      <service loader='eu.velvevo.wsp.service.importer.SvcImportLoader' code='import'><repository code='repos'/></service>
      <service loader='eu.velvevo.wsp.service.scenario.SvcScenarioLoader' code='scenario' wsExecFrameCd='ws'>
        <persistStates path='states.json'/><wsp wspTypeKey='scn' initContent='init.scar'/>
        <gen wspRootItemUri='/root.xml' startDoer='eu.velvevo.kdo.example.ExScenarioStart' account='ann'/>
      </service>
      <universe code='front'><user account='bob' password='bob' roles='deployer'/>
        <execFrame class='eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServlet' code='http' publicRootUrl='http://localhost' servletMapping='/front/s'/>
        <service loader='eu.velvevo.wsp.service.scenario.SvcScenarioProxyLoader' code='scenario' targetUniverseCd='scn'/></universe></universe>""")
    // The property applies to the whole JVM and must be set before start; the real port comes from
    // server.port.
    System.setProperty("scserver.port", "0")
    server = ScServer.start(dir.resolve("universe.xml"))
  }

  @AfterAll
  fun stop() = server.stop()

  /**
   * params alternate name and value, with values URL-encoded. A null user sends no Authorization
   * header. path selects /s or the proxy under /front/s.
   */
  fun call(get: Boolean, vararg params: String, user: String? = "ann:ann", path: String = "/s"): HttpResponse<String> {
    val url = StringBuilder("http://localhost:${server.port}$path/scenario?")
    for (i in params.indices step 2) url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], Charsets.UTF_8)).append('&')
    val req = HttpRequest.newBuilder(URI.create(url.toString()))
    user?.let { req.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(it.toByteArray())) }
    return client.send((if (get) req.GET() else req.POST(HttpRequest.BodyPublishers.noBody())).build(), HttpResponse.BodyHandlers.ofString())
  }

  /**
   * The !! makes the test fail with an exception when the answer has no mvcc field.
   */
  fun mvcc(resp: HttpResponse<String>) = Regex("\"mvcc\":(\\d+)").find(resp.body())!!.groupValues[1]

  @Test
  fun startupBuildCreatesTheWorkspacesAndCommits() {
    // The start-up build has already left both _scenario and _scenario_drf with root.xml, and
    // states.json holds a siteName entry.
    assertTrue(Files.exists(dir.resolve("wsp/_scenario/content/root.xml")))
    assertTrue(Files.exists(dir.resolve("wsp/_scenario_drf/content/root.xml")))
    assertTrue(Files.readString(dir.resolve("states.json")).contains("\"siteName\""))
  }

  @Test
  fun buildWithoutUiAnswersItsQueryOnce() {
    // As at start-up: the query gets an empty answer once, not again after the commit.
    val built = (server.universe.getService("scenario") as SvcScenario).buildScenario(false, false)
    // The fatal error message, when there is one, is used only as the failure message of the
    // assertion.
    assertEquals(1, built.msgsForUser.size, built.fatalError?.message)
  }

  @Test
  fun deployAsksThenCommitsTheDraft() {
    // Written straight into the content folder of _scenario_drf; after the commit it must also
    // exist under _scenario.
    Files.writeString(dir.resolve("wsp/_scenario_drf/content/extra.txt"), "x")
    val wsMsgs = LinkedBlockingQueue<String>()
    // The Origin header matches the origin allowed for the ws frame. The socket opens with clId
    // c1, and the connect waits up to 10 seconds.
    val ws = client.newWebSocketBuilder().header("Origin", "http://localhost").header("Authorization", "Basic " + Base64.getEncoder().encodeToString("ann:ann".toByteArray()))
      .buildAsync(URI.create("ws://localhost:${server.port}/ws?clId=c1"), object : WebSocket.Listener {
        // Queues each text frame and calls request(1); without it the WebSocket listener receives
        // no further message.
        override fun onText(w: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? { wsMsgs.add(data.toString()); w.request(1); return null }
      }).get(10, TimeUnit.SECONDS)
    val asked = call(false)
    assertEquals(200, asked.statusCode())
    assertTrue(asked.body().contains("\"isBeforeCommit\":true") && asked.body().contains("\"form\":[{\"tag\":\"input\",\"atts\":{\"name\":\"siteName\"}}]"), asked.body())
    // A mvccResp of 0 does not match the pending build. It answers 204, and the next call with the
    // right value still gets the commit.
    assertEquals(204, call(false, "cdaction", "SetUserResponse", "userResp", "{\"siteName\":\"Demo\"}", "mvccResp", "0").statusCode())
    val done = call(false, "cdaction", "SetUserResponse", "userResp", "{\"siteName\":\"Demo\"}", "mvccResp", mvcc(asked))
    assertTrue(done.body().contains("\"isBeforeCommit\":false") && done.body().contains("\"msgs\":[{\"level\":\"info\",\"msg\":\"Site Demo\"}]"), done.body())
    // states.json now holds exactly the response that was sent.
    assertEquals("{\"siteName\":\"Demo\"}", Files.readString(dir.resolve("states.json")))
    assertTrue(Files.exists(dir.resolve("wsp/_scenario/content/extra.txt")))
    // The commit pushes {"svc":"scenario"} to the connected socket.
    assertEquals("{\"svc\":\"scenario\"}", wsMsgs.poll(10, TimeUnit.SECONDS))
    ws.abort()
    assertEquals("{\"siteName\":\"Demo\"}", call(true, "cdaction", "GetData", "param", "site").body())
    // A key with no stored data answers 204 with no body.
    assertEquals(204, call(true, "cdaction", "GetData", "param", "none").statusCode())
  }

  @Test
  fun abortDropsTheBuild() {
    val asked = call(false, "cdaction", "DeployScenario")
    // Abort with the matching mvcc drops the build, so a later SetUserResponse on that mvcc gets
    // 204.
    assertEquals(204, call(false, "cdaction", "Abort", "mvccResp", mvcc(asked)).statusCode())
    assertEquals(204, call(false, "cdaction", "SetUserResponse", "userResp", "{}", "mvccResp", mvcc(asked)).statusCode())
    // With no credentials this answers 403, whereas the unknown account on the proxy path below
    // gets 401.
    assertEquals(403, call(false, "cdaction", "DeployScenario", user = null).statusCode())
  }

  @Test
  fun fatalErrorInAStep() {
    val asked = call(false)
    // JSON 12 is read as a Double, and the step's cast of siteName fails. The answer carries the
    // exception in errorLog instead of an HTTP error status.
    val failed = call(false, "cdaction", "SetUserResponse", "userResp", "{\"siteName\":12}", "mvccResp", mvcc(asked))
    assertTrue(failed.body().contains("\"errorLog\":{\"type\":\"Error\",\"msg\":\"class java.lang.Double cannot be cast"), failed.body())
    // The mvcc of the failed answer leads to 204 with no further step.
    assertEquals(204, call(false, "cdaction", "SetUserResponse", "userResp", "{}", "mvccResp", mvcc(failed)).statusCode())
  }

  @Test
  fun proxyOfASiblingUniverse() {
    // The account signs in to the sibling "front"; the permissions of its role are those of the target universe.
    val asked = call(false, user = "bob:bob", path = "/front/s")
    assertTrue(asked.body().contains("\"form\":[{\"tag\":\"input\""), asked.body())
    // The answer is not checked; the GetData that follows shows the response was stored in the
    // target universe.
    call(false, "cdaction", "SetUserResponse", "userResp", "{\"siteName\":\"Front\"}", "mvccResp", mvcc(asked), user = "bob:bob", path = "/front/s")
    assertEquals("{\"siteName\":\"Front\"}", call(true, "cdaction", "GetData", "param", "site", user = "bob:bob", path = "/front/s").body())
    assertEquals(401, call(false, path = "/front/s").statusCode()) // ann is an account of the universe "scn" only
  }
}
