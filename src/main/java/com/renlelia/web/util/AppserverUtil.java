package com.renlelia.web.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Tells the servlet container that the application runs in from its system properties.
 */
public final class AppserverUtil
{
  private static final String CATALINA_BASE = "catalina.base";

  private AppserverUtil()
  {}

  /**
   * Only the presence of catalina.base is checked, so any container that sets it reads as Tomcat.
   */
  public static String getAppserverType()
  { return System.getProperty(CATALINA_BASE) != null ? "Tomcat" : "unknown"; }

  /**
   * @return the container's log directory, or null where there is none
   */
  public static Path getLogDirectory()
  {
    String base = System.getProperty(CATALINA_BASE);
    if (base == null)
      return null;
    Path logs = Paths.get(base, "logs");
    // A base without a logs directory is treated as having no log directory at all.
    return Files.isDirectory(logs) ? logs : null;
  }
}
