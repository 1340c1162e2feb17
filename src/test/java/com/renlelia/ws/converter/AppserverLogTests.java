/*
 * Starts the Spring Boot context with catalina.base pointing at a temporary folder that holds
 * logs/, then checks that the soffice log file named in the test properties was created there. The
 * soffice port is set to 2003 for this context, and DirtiesContext keeps the context from being
 * reused.
 */
package com.renlelia.ws.converter;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Runs as under Tomcat, whose catalina.base holds logs/.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(properties = { "converter.soffice.log=soffice-test.log", "converter.soffice.port=2003" })
@DirtiesContext
public class AppserverLogTests
{
  // A static class rule, so the folder exists before @BeforeClass runs and is removed after the
  // class.
  @ClassRule
  public static TemporaryFolder catalinaBase = new TemporaryFolder();

  private static File logs;

  @BeforeClass
  public static void setCatalinaBase() throws IOException
  {
    logs = catalinaBase.newFolder("logs");
    // Set in @BeforeClass so the property is in place before the runner builds the Spring context
    // for the first test.
    System.setProperty("catalina.base", catalinaBase.getRoot().getPath());
  }

  // Cleared so later classes in the same JVM are not reported as running under Tomcat.
  @AfterClass
  public static void clearCatalinaBase()
  { System.clearProperty("catalina.base"); }

  @Test
  public void sofficeLogsIntoServerLogs()
  { assertTrue(new File(logs, "soffice-test.log").isFile()); }
}
