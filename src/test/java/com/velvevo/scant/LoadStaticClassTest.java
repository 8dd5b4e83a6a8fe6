package com.velvevo.scant;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;

/** The task run by Ant from a build file. */
class LoadStaticClassTest {

  /** Loaded by the build file: its static initialiser leaves a mark. */
  public static class Marked {
    static {
      System.setProperty("loadStaticClassTest.loaded", "yes");
    }
  }

  static void run(String pTarget) {
    Project vProject = new Project();
    vProject.init();
    ProjectHelper.configureProject(vProject, new File("src/test/java/com/velvevo/scant/build-loadstatic.xml"));
    vProject.executeTarget(pTarget);
  }

  @Test
  void loadsClassOrFails() {
    run("load");
    assertEquals("yes", System.getProperty("loadStaticClassTest.loaded"));
    BuildException vE = assertThrows(BuildException.class, () -> run("missing"));
    assertEquals("Class 'com.velvevo.scant.NoSuchClass' defined in the xml init file is missing.", vE.getMessage());
  }
}
