/*
 * Deletes a directory tree by listing every path first and then removing them, deepest first.
 */
package com.renlelia.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class Directories
{
  private Directories()
  {}

  /**
   * Deletes a directory and all it holds.
   */
  public static void delete(Path directory) throws IOException
  {
    List<Path> paths;
    // Reverse order puts each child before its parent, so each directory is empty when deleted.
    // Collecting first lets the walk close before any delete.
    try (Stream<Path> walk = Files.walk(directory))
    { paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList()); }
    for (Path path : paths)
      Files.delete(path);
  }
}
