package eu.velvevo.commons.initapp;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.UserMgrInConf;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.execframe.ExecFrameBase;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;
import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

/**
 * Starts the server: reads a universe configuration file, declares its exec frames and services
 * (each service element names its loader class), links and starts the services, then serves the
 * frames with an embedded Tomcat on localhost.
 * <p>
 * Configuration: <code>&lt;universe code appName port&gt;</code> holding
 * <code>&lt;execFrame class code …/&gt;</code> and <code>&lt;service loader code …&gt;</code>
 * elements, and the accounts <code>&lt;user account password roles superAdmin/&gt;</code> with the
 * permissions of their roles <code>&lt;role code perms="p1 p2…"/&gt;</code>.
 * A <code>&lt;universe code&gt;</code> element nested in the root one declares a sibling universe of
 * the same process, holding its own execFrame, service, user and role elements; each universe finds
 * the others in its sibling universes, and all frames are served by the one Tomcat.
 * Relative paths are resolved against the configuration file's folder.
 */
public class ScServer {
  protected final Universe fUniverse;
  /** The root universe, then its siblings. */
  protected final List<Universe> fUniverses = new ArrayList<>();
  protected final List<ExecFrameBase> fFrames = new ArrayList<>();
  protected int fPort;
  protected Tomcat fTomcat;

  protected ScServer(Universe pUniverse) {
    fUniverse = pUniverse;
    fUniverses.add(pUniverse);
  }

  public static void main(String[] pArgs) throws Exception {
    if (pArgs.length < 1) {
      System.err.println("Usage: ScServer <universe configuration file>");
      System.exit(2);
    }
    ScServer vServer = start(Path.of(pArgs[0]));
    Runtime.getRuntime().addShutdownHook(new Thread(vServer::stop));
    vServer.fTomcat.getServer().await();
  }

  public IUniverse getUniverse() {
    return fUniverse;
  }

  /** The exec frame of this code in the root universe, or null. */
  public ExecFrameBase getExecFrame(String pCode) {
    for (ExecFrameBase vFrame : fFrames) {
      if (vFrame.getCode().equals(pCode) && vFrame.getUniverse() == fUniverse) return vFrame;
    }
    return null;
  }

  /** The port the server listens on. */
  public int getPort() {
    return fTomcat.getConnector().getLocalPort();
  }

  public static ScServer start(Path pConf) throws Exception {
    Path vConf = pConf.toAbsolutePath();
    Path vConfDir = vConf.getParent();
    ScServer[] vServer = new ScServer[1];
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    vReader.setFeature("http://xml.org/sax/features/string-interning", true);
    new FragmentSaxHandlerBase() {
      /** The universe of the elements read: the root one, or a sibling while its element is read. */
      Universe fCurrent;

      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
        if (fDepth == 1) {
          if (pAtts.getValue("appName") != null) ScFramework.setAppName(pAtts.getValue("appName"));
          vServer[0] = new ScServer(new Universe(pAtts.getValue("code") != null ? pAtts.getValue("code") : "main"));
          fCurrent = vServer[0].fUniverse;
          String vPort = pAtts.getValue("port");
          vServer[0].fPort = vPort != null ? Integer.parseInt(System.getProperty("scserver.port", vPort)) : 8080;
          return true;
        }
        Universe vUniverse = fCurrent;
        if (pLocalName == "universe" && fDepth == 2) {
          fCurrent = new Universe(pAtts.getValue("code"));
          vServer[0].fUniverses.add(fCurrent);
        } else if (pLocalName == "execFrame") {
          ExecFrameBase vFrame = (ExecFrameBase) Class.forName(pAtts.getValue("class"))
              .getConstructor(IUniverse.IUniverseInternal.class, String.class).newInstance(vUniverse, pAtts.getValue("code"));
          vServer[0].fFrames.add(vFrame);
          vUniverse.declareExecFrame(vFrame);
          vFrame.injectParams().initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAtts);
        } else if (pLocalName == "service") {
          UniverseSubLoaderBase vLoader = (UniverseSubLoaderBase) Class.forName(pAtts.getValue("loader")).getDeclaredConstructor().newInstance();
          vLoader.setUniverse(vUniverse);
          vLoader.setCurrentDataResolver(pPath -> vConfDir.resolve(pPath).normalize());
          vLoader.setContext(vConf.toUri().toString());
          vLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAtts);
        } else if (pLocalName == "user") {
          String vRoles = pAtts.getValue("roles");
          vUniverse.getUserMgr().addUser(new UserMgrInConf.User(pAtts.getValue("account"), pAtts.getValue("password"),
              vRoles == null ? new HashSet<>() : new HashSet<>(Arrays.asList(vRoles.trim().split("\\s+"))), Options.isTrue(pAtts.getValue("superAdmin"))));
        } else if (pLocalName == "role") {
          String vPerms = pAtts.getValue("perms");
          if (vPerms != null) vUniverse.getExtPoints().grantPermissions(pAtts.getValue("code"), Arrays.asList(vPerms.trim().split("\\s+")));
        }
        return true;
      }

      @Override
      protected void xEndElement(String pUri, String pLocalName, String pQName) {
        if (pLocalName == "universe" && fDepth == 2) fCurrent = vServer[0].fUniverse;
      }
    }.initSaxHandlerForChildren(vReader);
    vReader.parse(vConf.toUri().toString());
    vServer[0].run();
    return vServer[0];
  }

  protected void run() throws Exception {
    for (Universe vUniverse : fUniverses) {
      for (Universe vOther : fUniverses) {
        if (vOther != vUniverse) vUniverse.getSiblingUniverses().put(vOther.getUniverseCode(), vOther);
      }
    }
    // Services of every universe are linked, then started, before any universe hears that its siblings are ready.
    forEachUniverse(pUniverse -> { for (IService vSvc : pUniverse.getServices()) vSvc.initAndLinkSvcs(); });
    forEachUniverse(pUniverse -> { for (IService vSvc : pUniverse.getServices()) vSvc.startSvc(null); });
    forEachUniverse(pUniverse -> pUniverse.fireUniverseEvent("afterSiblingUniversesInited", this));
    fTomcat = new Tomcat();
    fTomcat.setHostname("localhost");
    fTomcat.setPort(fPort);
    File vBase = Files.createTempDirectory("scserver").toFile();
    vBase.deleteOnExit();
    fTomcat.setBaseDir(vBase.getPath());
    fTomcat.getConnector().setProperty("address", "localhost");
    Context vCtx = fTomcat.addContext("", vBase.getPath());
    vCtx.addServletContainerInitializer(new WsSci(), null);
    vCtx.addServletContainerInitializer((pClasses, pServletContext) -> {
      for (ExecFrameBase vFrame : fFrames) {
        if (vFrame instanceof IExecFrame.IExecFrame4ServletContext) ((IExecFrame.IExecFrame4ServletContext) vFrame).configureServletContext(pServletContext);
      }
    }, null);
    fTomcat.start();
    ScFramework.publishStartingLog(ScFramework.getAppName() + " (build " + ScFramework.BUILD_ID + ")",
        "Universe '" + fUniverse.getUniverseCode() + "' serving " + fUniverse.getServices().size() + " services on http://localhost:" + getPort()
            + (fUniverses.size() > 1 ? ", with siblings " + fUniverse.getSiblingUniverses().keySet() : ""));
  }

  protected interface IUniverseStep {
    void run(Universe pUniverse) throws Exception;
  }

  /** Runs the step on each universe in turn, bound to the thread meanwhile. */
  protected void forEachUniverse(IUniverseStep pStep) throws Exception {
    for (Universe vUniverse : fUniverses) {
      vUniverse.startThreadSession();
      try {
        pStep.run(vUniverse);
      } finally {
        vUniverse.endThreadSession();
      }
    }
  }

  public void stop() {
    try {
      for (Universe vUniverse : fUniverses) vUniverse.fireUniverseEvent("beforeStopServices", this);
      for (Universe vUniverse : fUniverses) {
        for (IService vSvc : vUniverse.getServices()) vSvc.stopSvc();
      }
      fTomcat.stop();
      fTomcat.destroy();
    } catch (Exception e) {
      LogMgr.publishException(e, "Stopping the server failed.", ILogMsg.LogType.Warning);
    }
  }
}
