/*
 * Detects Windows from os.name; an unset property gives false.
 */
package com.renlelia.util;

public final class OSUtil
{
  private OSUtil()
  {}

  public static boolean isWindows()
  { return System.getProperty("os.name", "").startsWith("Windows"); }
}
