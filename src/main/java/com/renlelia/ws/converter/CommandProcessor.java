/*
 * Runs a named conversion command as an operating-system process. `checkCommand` rejects unknown
 * names before any work is done. `process` expands the template through CommandMap and starts the
 * process with standard output written to the output file and standard error inherited. It then
 * waits for the process and turns a non-zero exit code into a ConversionException.
 */
package com.renlelia.ws.converter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommandProcessor
{
  private static final Logger LOG = LoggerFactory.getLogger(CommandProcessor.class);

  @Autowired
  private CommandMap commandMap;

  public void checkCommand(String command)
  {
    if (!commandMap.contains(command))
    {
      LOG.warn("unknown command {}", command);
      throw new ConversionException("unknown command " + command);
    }
  }

  public Map<String, String> commandMap()
  { return commandMap.commandMap(); }

  public void process(String command, Path infile, Path outfile, String sourceType, String targetType, String locale, String charset)
      throws IOException, InterruptedException
  {
    List<String> osCommand = commandMap.get(command, locale, charset, sourceType, targetType, infile.toFile().getPath());

    LOG.debug("executing {}", osCommand);

    // The input path reaches the command only as a placeholder value, while the result is taken
    // from redirected standard output, so the command must write its result to stdout.
    ProcessBuilder processBuilder = new ProcessBuilder(osCommand);
    processBuilder
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .redirectOutput(outfile.toFile());
    Process process = processBuilder.start();

    // Blocks the calling request thread, with no timeout, until the process ends.
    int resultCode = process.waitFor();

    LOG.debug("{} finished with exit code {}", osCommand, resultCode);

    // Only exit code 0 counts as success; a failed run may leave partial output in the file, which
    // the controller deletes.
    if (resultCode != 0)
    {
      LOG.warn("exit code {}: {}", resultCode, osCommand);
      throw new ConversionException(String.format("command %1$s failed with exit code %2$d", command, resultCode));
    }
  }
}
