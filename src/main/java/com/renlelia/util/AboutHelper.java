package com.renlelia.util;

import org.slf4j.Logger;

public final class AboutHelper
{
  private AboutHelper()
  {}

  /**
   * Logs the application's name and version from the manifest of the archive that holds it.
   */
  public static void logDisplayVersion(Logger log)
  {
    // Both values are null unless the class is loaded from a jar whose manifest names them.
    Package pkg = AboutHelper.class.getPackage();
    log.info("{} version {}", pkg.getImplementationTitle(), pkg.getImplementationVersion());
  }
}
