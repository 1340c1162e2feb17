package com.renlelia.util;

import java.nio.file.Path;

public final class FileUtil
{
  private FileUtil()
  {}

  /**
   * @return the file name's extension with its dot, such as {@code .docx}, or null where it has none
   */
  public static String getSuffix(Path path)
  {
    Path name = path.getFileName();
    int dot = name == null ? -1 : name.toString().lastIndexOf('.');
    // Requiring dot > 0 means a name that only starts with a dot, such as .profile, has no suffix.
    return dot > 0 ? name.toString().substring(dot) : null;
  }
}
