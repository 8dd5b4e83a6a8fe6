/*
 * Sends R algorithm runs to a pool of local Rscript processes, each reached over HTTP on the
 * loopback interface. A loader fills the service with processes, algorithm files by id and source
 * providers. runAlgo looks up the file, picks a process in turn, merges the providers' sources and
 * hands all three to LocalRProcess.run. run starts its process on demand, encodes the algorithm
 * path, parameters and source paths into a query string, and returns the response body as is.
 * startSvc and stopSvc launch and end the processes.
 */
package eu.velvevo.core.service.rdriver;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs R algorithms in local R processes. Each process is an <code>Rscript</code> running the
 * driver script (rfilePath), which serves the algorithms over HTTP on localhost; an algorithm is a
 * registered R file that receives the run's parameters and the sources of the source providers,
 * and answers a JSON value.
 */
public class SvcRDriver extends SvcBase {

  /**
   * runAlgo picks entries round robin by index, so with three processes successive runs go to 0,
   * 1, 2, 0.
   */
  protected final List<LocalRProcess> fProcesses = new ArrayList<>();

  /**
   * Keeps registration order for getAlgoIds; registering an id again replaces its path but keeps
   * its place.
   */
  protected final Map<String, Path> fAlgos = new LinkedHashMap<>();

  protected final List<IRSourceProvider> fSourceProviders = new ArrayList<>();

  /**
   * Read and advanced only inside synchronized (this) in runAlgo, so concurrent runs each get a
   * distinct slot.
   */
  protected int fNextProcess;

  /** A local R process, launched at the service start or on first use. */
  public static class LocalRProcess {
    protected Path fRscriptPath;
    protected Path fRfilePath;
    protected Path fRworkingDir;
    protected int fPort;
    protected boolean fLaunchOnStartup;
    protected String fRedirectPrefix;
    protected String fAuthToken;

    protected Process fProcess;
    /**
     * Set only once the process is seen listening, so run targets the port actually bound, even
     * when fPort is 0.
     */
    protected int fActualPort;
    /**
     * One client per process, reused for every run; connecting gives up after ten seconds, while
     * each request has its own ten-minute limit in run.
     */
    protected final HttpClient fHttp = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public void setRscriptPath(Path pRscriptPath) {
      fRscriptPath = pRscriptPath;
    }

    public void setRfilePath(Path pRfilePath) {
      fRfilePath = pRfilePath;
    }

    public void setRworkingDir(Path pRworkingDir) {
      fRworkingDir = pRworkingDir;
    }

    /** 0 picks a free port at launch. */
    public void setPort(int pPort) {
      fPort = pPort;
    }

    public void setLaunchOnStartup(boolean pLaunchOnStartup) {
      fLaunchOnStartup = pLaunchOnStartup;
    }

    /** The path on the R server under which the driver answers; default <code>/custom/rdriver</code>. */
    public void setRedirectPrefix(String pRedirectPrefix) {
      fRedirectPrefix = pRedirectPrefix;
    }

    /** Credentials the R process requires of each request; without a user, random ones are drawn at launch. */
    public void setAuthToken(String pUser, String pPw) {
      // Worked example: user "rdriver" with password "x" gives "Basic " plus the Base64 of
      // "rdriver:x"; a null password becomes empty, so the encoded text ends with the colon.
      fAuthToken = pUser == null ? null : "Basic " + Base64.getEncoder().encodeToString((pUser + ":" + (pPw != null ? pPw : "")).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isLaunchOnStartup() {
      return fLaunchOnStartup;
    }

    protected String getPrefix() {
      // Only the part after the last slash reaches R as its fourth argument, so "/custom/rdriver"
      // passes "rdriver"; request URLs use the whole prefix.
      return fRedirectPrefix != null ? fRedirectPrefix : "/custom/rdriver";
    }

    /** Launches the process unless it runs, and waits until it listens. */
    public synchronized void ensureStarted() throws Exception {
      // Synchronized with stop, so two concurrent runs cannot both launch; a dead process falls
      // through and is launched again.
      if (fProcess != null && fProcess.isAlive()) {
        return;
      }
      if (fRfilePath == null) {
        throw new ScException("The local R process has no rfilePath.");
      }
      int vPort = fPort;
      if (vPort == 0) {
        // Binding port 0 on loopback makes the system pick a free port; the socket is closed at
        // once and only its number is passed to R.
        try (ServerSocket vFree = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
          vPort = vFree.getLocalPort();
        }
      }
      if (fAuthToken == null) {
        byte[] vRandom = new byte[24];
        new SecureRandom().nextBytes(vRandom);
        // 24 random bytes give a 32-character URL-safe password; the token is kept, so a relaunch
        // reuses it.
        setAuthToken("rdriver", Base64.getUrlEncoder().encodeToString(vRandom));
      }
      String vPrefix = getPrefix();
      ProcessBuilder vPb = new ProcessBuilder(fRscriptPath != null ? fRscriptPath.toString() : "Rscript", fRfilePath.toString(), String.valueOf(vPort),
          vPrefix.substring(vPrefix.lastIndexOf('/') + 1));
      if (fRworkingDir != null) {
        vPb.directory(fRworkingDir.toFile());
      }
      // R receives the same text, "Basic " included, that run sends as the Authorization header.
      vPb.environment().put("RDRIVER_TOKEN", fAuthToken != null ? fAuthToken : "");
      // R's error output is merged into its standard output, which goes straight to this JVM's own
      // output instead of a pipe.
      vPb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT);
      try {
        fProcess = vPb.start();
      } catch (IOException e) {
        throw new ScException("R cannot be launched: " + e.getMessage());
      }
      // Polls with a TCP connect every 100 ms for up to 30 seconds; the first accepted connection
      // ends the wait.
      long vEnd = System.currentTimeMillis() + 30000;
      while (true) {
        try (Socket vSocket = new Socket(InetAddress.getLoopbackAddress(), vPort)) {
          break;
        } catch (IOException e) {
          // A process that exits before listening fails at once with its exit code instead of
          // waiting out the deadline.
          if (!fProcess.isAlive()) {
            throw new ScException("The R process ended at launch with code " + fProcess.exitValue() + ".");
          }
          if (System.currentTimeMillis() > vEnd) {
            // On timeout the process and its descendants are destroyed before the launch fails.
            stop();
            throw new ScException("The R process does not listen on port " + vPort + ".");
          }
          Thread.sleep(100);
        }
      }
      fActualPort = vPort;
    }

    /** Runs an algorithm file; returns the JSON answer of R. */
    public String run(Path pAlgo, Map<String, ?> pParams, Map<String, Path> pSources) throws Exception {
      ensureStarted();
      // Worked example: params {"k": [2.0, 2.5], "n": "a b"} and a source "data" give
      // algo=<path>&p.k=2&p.k=2.5&p.n=a%20b&s.data=<path>.
      StringBuilder vQs = new StringBuilder("algo=").append(encode(pAlgo.toAbsolutePath().toString()));
      if (pParams != null) {
        for (Map.Entry<String, ?> vParam : pParams.entrySet()) {
          // A collection becomes one repeated parameter per element; any other value, null
          // included, is turned into text first, so only collection elements go through value().
          Collection<?> vValues = vParam.getValue() instanceof Collection ? (Collection<?>) vParam.getValue() : List.of(String.valueOf(vParam.getValue()));
          for (Object vValue : vValues) {
            vQs.append("&p.").append(encode(vParam.getKey())).append('=').append(encode(value(vValue)));
          }
        }
      }
      // pSources must not be null; runAlgo passes the merged map, possibly empty. Paths are made
      // absolute, so they do not depend on R's working directory.
      for (Map.Entry<String, Path> vSrc : pSources.entrySet()) {
        vQs.append("&s.").append(encode(vSrc.getKey())).append('=').append(encode(vSrc.getValue().toAbsolutePath().toString()));
      }
      HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + fActualPort + getPrefix() + "/run?" + vQs)).timeout(Duration.ofMinutes(10));
      if (fAuthToken != null) {
        vReq.header("Authorization", fAuthToken);
      }
      HttpResponse<String> vResp = fHttp.send(vReq.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
      if (vResp.statusCode() != 200) {
        Object vError = null;
        try {
          // An error body of the form {"error": …} yields just that value; a body that is not JSON
          // or not a map is caught and reported whole.
          vError = ((Map<?, ?>) new JsonParser().parseValue(vResp.body())).get("error");
        } catch (Exception e) {
          // not a JSON error
        }
        throw new ScException("R algorithm failed (" + vResp.statusCode() + "): " + (vError != null ? vError : vResp.body()));
      }
      return vResp.body();
    }

    /**
     * Examples: 4.0 gives "4" and 4.5 gives "4.5"; NaN fails the equality and stays "NaN", and
     * infinities stay "Infinity".
     */
    protected static String value(Object pValue) {
      // JSON numbers arrive as doubles: integral ones are given without ".0".
      if (pValue instanceof Double && ((Double) pValue) == Math.rint((Double) pValue) && !((Double) pValue).isInfinite()) {
        return String.valueOf(((Double) pValue).longValue());
      }
      return String.valueOf(pValue);
    }

    protected static String encode(String pValue) {
      // URLEncoder writes spaces as "+" and a literal plus as "%2B", so the replace only turns
      // spaces into "%20": "my file" becomes "my%20file".
      return URLEncoder.encode(pValue, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public synchronized void stop() {
      if (fProcess != null) {
        // Descendants are destroyed first, since destroy acts only on the process itself. Clearing
        // fProcess lets the next ensureStarted launch afresh.
        fProcess.descendants().forEach(ProcessHandle::destroy);
        fProcess.destroy();
        fProcess = null;
      }
    }
  }

  public void addLocalProcess(LocalRProcess pProcess) {
    fProcesses.add(pProcess);
  }

  public void registerAlgoByPath(String pId, Path pPath) {
    fAlgos.put(pId, pPath);
  }

  public void addSourceProvider(IRSourceProvider pProvider) {
    fSourceProviders.add(pProvider);
  }

  public Collection<String> getAlgoIds() {
    return fAlgos.keySet();
  }

  /** The sources of all providers; a later provider overrides a name given by an earlier one. */
  public Map<String, Path> getSources() {
    Map<String, Path> vSources = new LinkedHashMap<>();
    for (IRSourceProvider vProvider : fSourceProviders) {
      vSources.putAll(vProvider.getSources());
    }
    return vSources;
  }

  /** Runs a registered algorithm on the next process; returns the JSON answer <code>{"result":…}</code>. */
  public String runAlgo(String pAlgoId, Map<String, ?> pParams) throws Exception {
    // A null or unregistered id fails before any process is chosen or started.
    Path vAlgo = pAlgoId == null ? null : fAlgos.get(pAlgoId);
    if (vAlgo == null) {
      throw new ScException("Unknown R algorithm '" + pAlgoId + "'.");
    }
    LocalRProcess vProcess;
    synchronized (this) {
      if (fProcesses.isEmpty()) {
        throw new ScException("No R process declared.");
      }
      vProcess = fProcesses.get(fNextProcess++ % fProcesses.size());
    }
    // Sources are gathered again on each run, outside the lock; run itself is not synchronized, so
    // several runs can use one process at once.
    return vProcess.run(vAlgo, pParams, getSources());
  }

  @Override
  public void startSvc(List<ISvcCycleChainedStep> pNextSteps) throws Exception {
    for (LocalRProcess vProcess : fProcesses) {
      if (vProcess.isLaunchOnStartup()) {
        try {
          // Only processes marked launchOnStartup start here; the rest start on their first run.
          vProcess.ensureStarted();
        } catch (Exception e) {
          // A failed launch is only logged, so the service still starts and the process is tried
          // again at its next run.
          LogMgr.publishException(e, "R process of service '%s' not launched.", ILogMsg.LogType.Warning, getSvcCode());
        }
      }
    }
    super.startSvc(pNextSteps);
  }

  @Override
  public void stopSvc() throws Exception {
    for (LocalRProcess vProcess : fProcesses) {
      vProcess.stop();
    }
    super.stopSvc();
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcRDriverDialog(this);
  }
}
